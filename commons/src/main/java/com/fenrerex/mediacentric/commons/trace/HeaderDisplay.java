/*
 * Copies the in-message headers into a TreeMap so they are logged sorted by name, with each line
 * prefixed by the id of the route the exchange came from.
 */
package com.fenrerex.mediacentric.commons.trace;

import java.util.Map;
import java.util.TreeMap;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route step that logs the headers of the message passing through (debug level).
 */
public class HeaderDisplay implements Processor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeaderDisplay.class);

    @Override
    public void process(Exchange exchange) {
        // The check skips the copy entirely when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            for (Map.Entry<String, Object> header : new TreeMap<>(exchange.getIn().getHeaders()).entrySet()) {
                LOGGER.debug("{} : {} = {}", exchange.getFromRouteId(), header.getKey(), header.getValue());
            }
        }
    }
}
