package com.fenrerex.mediacentric.commons.processor.message;

import java.util.Collections;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.Message;

/**
 * Read-only view of a Camel message: typed header and body reads, no writes.
 */
public class ReadOnlyMessageWrapper {

    protected final Message message;

    public ReadOnlyMessageWrapper(Message message) {
        this.message = message;
    }

    public Object getHeader(String name) {
        return message.getHeader(name);
    }

    public <T> T getHeader(String name, Class<T> type) {
        return message.getHeader(name, type);
    }

    /** Typed header read; the default is returned when the header is absent. */
    public <T> T getHeader(String name, Object defaultValue, Class<T> type) {
        return message.getHeader(name, defaultValue, type);
    }

    public Map<String, Object> getHeaders() {
        return Collections.unmodifiableMap(message.getHeaders());
    }

    public Object getBody() {
        return message.getBody();
    }

    public <T> T getBody(Class<T> type) {
        return message.getBody(type);
    }

    public Map<String, DataHandler> getAttachments() {
        return Collections.unmodifiableMap(message.getAttachments());
    }
}
