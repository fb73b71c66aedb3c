package ralrozo.soapapi.service;

/**
 * Completes a GetInfo response struct whose response (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_GetInfo_ResponseStruct2> {
    public RalrozoTranslationWebService_GetInfo_ResponseStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setResponse((Response) value));
    }
}
