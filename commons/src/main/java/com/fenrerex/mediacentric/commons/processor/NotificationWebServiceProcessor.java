package com.fenrerex.mediacentric.commons.processor;

import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricWebServiceProcessor;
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
}
