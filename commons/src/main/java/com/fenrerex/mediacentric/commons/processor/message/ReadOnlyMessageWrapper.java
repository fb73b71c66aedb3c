package com.fenrerex.mediacentric.commons.processor.message;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.camel.Exchange;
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

    /**
     * An mc_* value of a message that may come from a web request: the header of that name or,
     * failing that, the HTTP query parameter named without its {@code mc_doc_}/{@code mc_tech_}
     * prefix; null when neither is there.
     */
    public <T> T getMCHeader(String name, Class<T> type) {
        Object value = message.getHeader(name);
        if (value == null) {
            String query = message.getHeader(Exchange.HTTP_QUERY, String.class);
            String param = name.replaceFirst("^mc_(doc|tech)_", "");
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals(param)) {
                        value = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                    }
                }
            }
        }
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return message.getExchange() != null ? message.getExchange().getContext().getTypeConverter().convertTo(type, value)
                : type.cast(value);
    }
}
