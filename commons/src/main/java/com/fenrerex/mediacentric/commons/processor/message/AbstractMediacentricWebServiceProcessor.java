package com.fenrerex.mediacentric.commons.processor.message;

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

    /** An mc_* value (see ReadOnlyMessageWrapper.getMCHeader), or the default when absent. */
    public static <T> T readMCHeader(ReadOnlyExchangeWrapper exchange, String name, T defaultValue, Class<T> type) {
        T value = exchange.getIn().getMCHeader(name, type);
        return value == null ? defaultValue : value;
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
