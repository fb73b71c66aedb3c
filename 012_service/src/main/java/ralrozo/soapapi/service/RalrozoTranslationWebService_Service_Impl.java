/*
 * Client-side service that creates stubs for its one port. The constructor gives BasicService the
 * service name, the single port name and the type registry built by the serializer registry. Both
 * getPort overloads return a freshly built stub when the request matches this port and otherwise
 * defer to BasicService, wrapping any failure while building the stub as a ServiceException.
 */
package ralrozo.soapapi.service;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.client.HandlerChainImpl;
import com.sun.xml.rpc.client.ServiceExceptionImpl;
import com.sun.xml.rpc.util.exception.LocalizableExceptionAdapter;

import java.rmi.Remote;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ServiceException;

public class RalrozoTranslationWebService_Service_Impl extends BasicService implements RalrozoTranslationWebService_Service {
  private static final QName serviceName = new QName("http://www.systransoft.com/soap/api/5.2", "RalrozoTranslationWebService");
  private static final QName portName = new QName("http://www.systransoft.com/soap/api/5.2", "RalrozoTranslationWebService");
  private static final Class portClass = RalrozoTranslationWebService_PortType.class;

  public RalrozoTranslationWebService_Service_Impl() {
    super(serviceName, new QName[] { portName }, new RalrozoTranslationWebService_Service_SerializerRegistry().getRegistry());
  }

  
  public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceDefInterface) throws javax.xml.rpc.ServiceException {
    try {
      // Port name and interface must both match; the right interface asked for under another port
      // name falls through to the superclass.
      if (portName.equals(RalrozoTranslationWebService_Service_Impl.portName) && serviceDefInterface.equals(portClass)) {
        return getRalrozoTranslationWebService();
      }
    } catch (Exception e) {
      throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
    }
    return super.getPort(portName, serviceDefInterface);
  }

  public java.rmi.Remote getPort(Class serviceDefInterface) throws javax.xml.rpc.ServiceException {
    try {
      if (serviceDefInterface.equals(portClass)) {
        return getRalrozoTranslationWebService();
      }
    } catch (Exception e) {
      throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
    }
    return super.getPort(serviceDefInterface);
  }

  public RalrozoTranslationWebService_PortType getRalrozoTranslationWebService() {
    String[] roles = new String[]{};
    // Handlers registered under this port's QName are copied into a new chain for each stub, with
    // an empty roles list.
    HandlerChainImpl handlerChain = new HandlerChainImpl(getHandlerRegistry().getHandlerChain(portName));
    handlerChain.setRoles(roles);
    RalrozoTranslationWebService_PortType_Stub stub = new RalrozoTranslationWebService_PortType_Stub(handlerChain);
    try {
      // JAXRPCException passes through unchanged and any other exception is wrapped in one, so
      // this method fails only with unchecked exceptions.
      stub._initialize(super.internalTypeRegistry);
    } catch (JAXRPCException e) {
      throw e;
    } catch (Exception e) {
      throw new JAXRPCException(e.getMessage(), e);
    }
    return (RalrozoTranslationWebService_PortType)stub;
  }
}
