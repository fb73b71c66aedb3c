/*
 * Wraps a Camel exchange so that processors read its in message, context, creation time,
 * properties and exception through getters alone; no method here changes the exchange.
 */
package com.fenrerex.mediacentric.commons.processor.message;

import java.util.Date;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;

/**
 * Read-only view of the exchange a processor receives: its in message, context and properties.
 */
public class ReadOnlyExchangeWrapper {

    private final Exchange exchange;

    private ReadOnlyExchangeWrapper(Exchange exchange) {
        this.exchange = exchange;
    }

    public static ReadOnlyExchangeWrapper create(Exchange exchange) {
        return new ReadOnlyExchangeWrapper(exchange);
    }

    /**
     * Builds a new ReadOnlyMessageWrapper on each call, so the view always shows the exchange's
     * current in message.
     */
    public ReadOnlyMessageWrapper getIn() {
        return new ReadOnlyMessageWrapper(exchange.getIn());
    }

    public CamelContext getContext() {
        return exchange.getContext();
    }

    public Date getCreated() {
        return exchange.getCreated();
    }

    public Object getProperty(String name) {
        return exchange.getProperty(name);
    }

    public Exception getException() {
        return exchange.getException();
    }
}
