/*
 * A JAX-RPC service whose single getter returns the translation port, reporting lookup failures as
 * ServiceException.
 */
package ralrozo.soapapi.service;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface RalrozoTranslationWebService_Service extends Service {
    RalrozoTranslationWebService_PortType getRalrozoTranslationWebService() throws ServiceException;
}
