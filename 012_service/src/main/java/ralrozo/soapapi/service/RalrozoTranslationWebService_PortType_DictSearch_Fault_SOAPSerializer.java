package ralrozo.soapapi.service;

/**
 * The DictSearch fault has the same detail as the Translate fault, one "error" string read as Error,
 * so it is read and written the same way.
 */
public class RalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer extends RalrozoTranslationWebService_PortType_Translate_Fault_SOAPSerializer {
    public RalrozoTranslationWebService_PortType_DictSearch_Fault_SOAPSerializer(boolean encodeType, boolean isNullable) {
        super(encodeType, isNullable);
    }
}
