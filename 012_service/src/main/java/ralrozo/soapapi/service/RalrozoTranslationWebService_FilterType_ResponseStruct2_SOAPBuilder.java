package ralrozo.soapapi.service;

/**
 * Completes a FilterType response struct whose response (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_FilterType_ResponseStruct2> {
    public RalrozoTranslationWebService_FilterType_ResponseStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setResponse((Response) value));
    }
}
