package com.fenrerex.mediacentric.commons.processor.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;

/**
 * Writable message a processor answers with (the exchange's out message, prepared by
 * CamelUtils.prepareAnswer).
 */
public class AnswerMessageWrapper extends ReadOnlyMessageWrapper {

    private AnswerMessageWrapper(Message message) {
        super(message);
    }

    public static AnswerMessageWrapper create(Message message) {
        return new AnswerMessageWrapper(message);
    }

    public Message getMessage() {
        return message;
    }

    /** Header as a list: a collection or array header is converted item by item, a single value is wrapped. */
    public <T> List<T> getHeaderAsList(String name, Class<T> type) {
        Object value = message.getHeader(name);
        List<T> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? List.of((Object[]) value) : List.of(value);
        for (Object item : items) {
            result.add(message.getExchange() != null
                    ? message.getExchange().getContext().getTypeConverter().convertTo(type, item)
                    : type.cast(item));
        }
        return result;
    }

    /** The live header map of the answer. */
    @Override
    public Map<String, Object> getHeaders() {
        return message.getHeaders();
    }

    public void setHeader(String name, Object value) {
        message.setHeader(name, value);
    }

    /** Replaces all headers of the answer by the given ones. */
    public void setHeaders(Map<String, Object> headers) {
        message.setHeaders(headers);
    }

    public void removeHeader(String name) {
        message.removeHeader(name);
    }

    public void setBody(Object body) {
        message.setBody(body);
    }

    public <T> void setBody(Object body, Class<T> type) {
        message.setBody(body, type);
    }

    /** Sets a property of the exchange this answer belongs to. */
    public void setProperty(String name, Object value) {
        message.getExchange().setProperty(name, value);
    }

    /** Sends a copy of this message (headers and body) to the endpoint, without waiting for a reply. */
    public void sendTo(ProducerTemplate producer, String endpointUri) {
        producer.sendBodyAndHeaders(endpointUri, org.apache.camel.ExchangePattern.InOnly, message.getBody(),
                new java.util.HashMap<>(message.getHeaders()));
    }
}
