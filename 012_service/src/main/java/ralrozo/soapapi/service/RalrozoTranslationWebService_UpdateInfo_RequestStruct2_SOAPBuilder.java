package ralrozo.soapapi.service;

/**
 * Completes a UpdateInfo request struct whose request (index 0) arrived as a deferred reference.
 */
public class RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPBuilder extends MemberSetter_SOAPBuilder<RalrozoTranslationWebService_UpdateInfo_RequestStruct2> {
    public RalrozoTranslationWebService_UpdateInfo_RequestStruct2_SOAPBuilder() {
        super((instance, value) -> instance.setRequest((RequestInfo) value));
    }
}
