package com.fenrerex.mediacentric.commons.processor.message;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.camel.Exchange;

/**
 * Processor also reached as a web service: reads mc_* values from the headers or the HTTP query,
 * and answers with an HTTP status and body.
 */
public abstract class AbstractMediacentricWebServiceProcessor extends AbstractMediacentricProcessor {

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, Class<T> type) {
        return readMCHeader(exchange, name, null, type);
    }

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, T defaultValue, Class<T> type) {
        return readMCHeader(exchange, name, defaultValue, type);
    }

    /**
     * An mc_* value: the header of that name or, failing that, the HTTP query parameter named
     * without its {@code mc_doc_}/{@code mc_tech_} prefix; the default when neither is there.
     */
    public static <T> T readMCHeader(ReadOnlyExchangeWrapper exchange, String name, T defaultValue, Class<T> type) {
        Object value = exchange.getIn().getHeader(name);
        if (value == null) {
            String query = exchange.getIn().getHeader(Exchange.HTTP_QUERY, String.class);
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
        if (value == null) {
            return defaultValue;
        }
        return exchange.getContext().getTypeConverter().convertTo(type, value);
    }

    protected void responseOK(AnswerMessageWrapper answer, String body) {
        respond(answer, 200, body, "application/json");
    }

    protected void responseBadRequest(AnswerMessageWrapper answer, String message) {
        respond(answer, 400, message, "text/plain");
    }

    protected void responseNotFound(AnswerMessageWrapper answer, String message) {
        respond(answer, 404, message, "text/plain");
    }

    protected void responseInternalServerError(AnswerMessageWrapper answer, String message) {
        respond(answer, 500, message, "text/plain");
    }

    private static void respond(AnswerMessageWrapper answer, int status, String body, String contentType) {
        answer.setHeader(Exchange.HTTP_RESPONSE_CODE, status);
        answer.setHeader(Exchange.CONTENT_TYPE, contentType + "; charset=UTF-8");
        answer.setBody(body);
    }
}
