package ralrozo.soapapi.service;

/**
 * The GetInfo fault has the same detail as the Translate fault: one "error" string.
 */
public class RalrozoTranslationWebService_PortType_GetInfo_Fault_SOAPBuilder extends RalrozoTranslationWebService_PortType_Translate_Fault_SOAPBuilder {
}
