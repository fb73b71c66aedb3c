package com.fenrerex.mediacentric.commons.processor;

import org.apache.camel.Exchange;

import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Notification processor also reached as a web service: an mc_* value comes from the header
 * of that name or, failing that, from the HTTP query parameter named without its
 * {@code mc_doc_}/{@code mc_tech_} prefix.
 */
public abstract class NotificationWebServiceProcessor extends NotificationProcessor {

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, Class<T> type) {
        return AbstractMediacentricWebServiceProcessor.readMCHeader(exchange, name, null, type);
    }

    protected <T> T getMCHeader(ReadOnlyExchangeWrapper exchange, String name, T defaultValue, Class<T> type) {
        return AbstractMediacentricWebServiceProcessor.readMCHeader(exchange, name, defaultValue, type);
    }

    /**
     * As the base, with the default headers of a web-service answer pushed before the
     * processing: Content-Type JSON (processors that answer otherwise override this hook).
     */
    @Override
    public void process(Exchange exchange) throws Exception {
        initProducer(exchange.getContext());
        AnswerMessageWrapper answer = prepareAnswer(exchange);
        pushDefaultHeaders(answer);
        process(ReadOnlyExchangeWrapper.create(exchange), answer);
    }

    protected void pushDefaultHeaders(AnswerMessageWrapper answer) {
        answer.setHeader(Exchange.CONTENT_TYPE, "application/json; charset=UTF-8");
    }
}
