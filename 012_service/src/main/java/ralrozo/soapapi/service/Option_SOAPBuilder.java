package ralrozo.soapapi.service;

/**
 * Completes an Option whose name (index 0) or value (index 1) arrived as a deferred reference.
 */
public class Option_SOAPBuilder extends MemberSetter_SOAPBuilder<Option> {
    public Option_SOAPBuilder() {
        super((instance, value) -> instance.setName((String) value),
            (instance, value) -> instance.setValue((String) value));
    }
}
