package ralrozo.soapapi.service;

import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;

import java.util.function.BiConsumer;

/**
 * Base of the builders that complete an instance whose members arrived as deferred references:
 * the member at index i is set through the i-th setter, in the serializer's *_INDEX order.
 */
public abstract class MemberSetter_SOAPBuilder<T> implements SOAPInstanceBuilder {
    private final BiConsumer<T, Object>[] setters;
    private T _instance;

    @SafeVarargs
    protected MemberSetter_SOAPBuilder(BiConsumer<T, Object>... setters) {
        this.setters = setters;
    }

    public int memberGateType(int memberIndex) {
        setter(memberIndex);
        return GATES_INITIALIZATION | REQUIRES_CREATION;
    }

    public void construct() {}

    /**
     * setInstance must be called first. A value of the wrong type fails the setter's cast.
     */
    public void setMember(int index, Object memberValue) {
        setter(index).accept(_instance, memberValue);
    }

    public void initialize() {}

    @SuppressWarnings("unchecked")
    public void setInstance(Object instance) {
        _instance = (T) instance;
    }

    public Object getInstance() {
        return _instance;
    }

    private BiConsumer<T, Object> setter(int index) {
        if (index < 0 || index >= setters.length) {
            throw new IllegalArgumentException();
        }
        return setters[index];
    }
}
