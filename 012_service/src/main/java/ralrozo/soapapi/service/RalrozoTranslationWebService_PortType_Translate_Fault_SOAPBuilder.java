package ralrozo.soapapi.service;

import com.sun.xml.rpc.soap.message.SOAPFaultInfo;

/**
 * Completes a fault whose "error" detail string (index 0) arrived as a deferred reference: the
 * string becomes the fault's Error detail. Every operation's fault has this same detail.
 */
public class RalrozoTranslationWebService_PortType_Translate_Fault_SOAPBuilder extends MemberSetter_SOAPBuilder<SOAPFaultInfo> {
    public RalrozoTranslationWebService_PortType_Translate_Fault_SOAPBuilder() {
        super((instance, value) -> instance.setDetail(new Error((String) value)));
    }
}
