package ralrozo.soapapi.service;

/**
 * Completes a TermExtract request struct whose request (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_TermExtract_RequestStruct2> {
    public RalrozoTranslationWebService_TermExtract_RequestStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setRequest((Request) value));
    }
}
