package ralrozo.soapapi.service;

/**
 * Completes a Request whose requestid (index 0) or option array (index 1) arrived as a deferred
 * reference.
 */
public class Request_SOAPBuilder extends MemberSetter_SOAPBuilder<Request> {
    public Request_SOAPBuilder() {
        super((instance, value) -> instance.setRequestid((String) value),
            (instance, value) -> instance.setOption((Option[]) value));
    }
}
