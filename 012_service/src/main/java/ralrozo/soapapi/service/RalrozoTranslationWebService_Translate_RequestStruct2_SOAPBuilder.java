package ralrozo.soapapi.service;

/**
 * Completes a Translate request struct whose request (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_Translate_RequestStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_Translate_RequestStruct2> {
    public RalrozoTranslationWebService_Translate_RequestStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setRequest((Request) value));
    }
}
