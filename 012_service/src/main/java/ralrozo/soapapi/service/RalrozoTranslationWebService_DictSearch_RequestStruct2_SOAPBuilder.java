package ralrozo.soapapi.service;

/**
 * Completes a DictSearch request struct whose request (index 0) or dictSearchRequest (index 1)
 * arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPBuilder
        extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_DictSearch_RequestStruct2> {
    public RalrozoTranslationWebService_DictSearch_RequestStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setRequest((Request) value),
            (instance, value) -> instance.setDictSearchRequest((DictSearchRequest) value));
    }
}
