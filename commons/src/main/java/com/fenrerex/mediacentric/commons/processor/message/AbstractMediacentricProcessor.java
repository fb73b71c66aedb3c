package com.fenrerex.mediacentric.commons.processor.message;

import java.util.HashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;

/**
 * Base of the platform's Camel processors: {@link #process(Exchange)} prepares the answer with
 * {@link #prepareAnswer(Exchange)}, then hands a read-only view of the exchange and the answer
 * to {@link #process(ReadOnlyExchangeWrapper, AnswerMessageWrapper)}.
 */
public abstract class AbstractMediacentricProcessor implements Processor {

    /** Producer of the exchange's Camel context, created on first use. */
    protected volatile ProducerTemplate mProducer;

    protected abstract AnswerMessageWrapper prepareAnswer(Exchange exchange);

    public abstract void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception;

    @Override
    public void process(Exchange exchange) throws Exception {
        initProducer(exchange.getContext());
        AnswerMessageWrapper answer = prepareAnswer(exchange);
        process(ReadOnlyExchangeWrapper.create(exchange), answer);
    }

    /** Creates the producer on first use, once even when exchanges are processed together. */
    protected void initProducer(CamelContext context) {
        if (mProducer == null) {
            synchronized (this) {
                if (mProducer == null) {
                    mProducer = context.createProducerTemplate();
                }
            }
        }
    }

    protected ProducerTemplate producer() {
        return mProducer;
    }

    /**
     * Sends a copy of the answer (headers and body) to the endpoint without waiting for it
     * to be consumed.
     */
    protected void asyncRequestOnly(String endpointUri, ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
        initProducer(exchange.getContext());
        final HashMap<String, Object> headers = new HashMap<>(answer.getHeaders());
        final Object body = answer.getBody();
        mProducer.asyncSend(endpointUri, e -> {
            e.getIn().setHeaders(headers);
            e.getIn().setBody(body);
        });
    }
}
