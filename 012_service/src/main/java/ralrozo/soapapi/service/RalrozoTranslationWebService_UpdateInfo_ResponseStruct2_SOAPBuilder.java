package ralrozo.soapapi.service;

/**
 * Completes a UpdateInfo response struct whose response (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_UpdateInfo_ResponseStruct2> {
    public RalrozoTranslationWebService_UpdateInfo_ResponseStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setResponse((Response) value));
    }
}
