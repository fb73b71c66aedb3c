package com.fenrerex.mediacentric.commons.processor;

import org.apache.camel.Exchange;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Notification processor also reached as a web service: an mc_* value comes from the header
 * of that name or, failing that, from the HTTP query parameter named without its
 * {@code mc_doc_}/{@code mc_tech_} prefix.
 */
public abstract class NotificationWebServiceProcessor extends NotificationProcessor {

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, Class<T> type) {
        return getMCHeader(exchange, name, null, type);
    }

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, T defaultValue, Class<T> type) {
        Object value = exchange.getIn().getHeader(name);
        if (value == null) {
            String query = exchange.getIn().getHeader(Exchange.HTTP_QUERY, String.class);
            String param = name.replaceFirst("^mc_(doc|tech)_", "");
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && kv[0].equals(param)) {
                        value = java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8);
                    }
                }
            }
        }
        if (value == null) {
            return defaultValue;
        }
        return exchange.getContext().getTypeConverter().convertTo(type, value);
    }
}
