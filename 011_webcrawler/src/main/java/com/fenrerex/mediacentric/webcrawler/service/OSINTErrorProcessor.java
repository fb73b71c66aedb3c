/*
 * A Camel processor for OSINT API errors. It logs the message header and raw body, logs the
 * backtrace array when the body is JSON that has one, then pushes an error notification with a
 * fixed summary and the header text as detail.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSINTErrorProcessor extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSINTErrorProcessor.class);

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {

        return CamelUtils.prepareAnswer(exchange, true, true, true, false);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        String summary = "Erreur de dans l'API OSINT";
        // The "message" header supplies the detail, and "Pas de détail" is used when the header is
        // absent.
        String detail = exchange.getIn().getHeader("message", "Pas de détail", String.class);
        String body = exchange.getIn().getBody(String.class);
        LOGGER.error("Erreur dans l'Api OSINT : {}", detail);
        LOGGER.error("Erreur raw message: {}", body);

        // A blank body skips JSON parsing, and the notification is still sent.
        if (StringUtils.isNotBlank(body)) {
            ObjectMapper mapper = new ObjectMapper();
            // A non-blank body that is not valid JSON makes readTree throw. The exception leaves
            // process before pushNotifierError runs.
            JsonNode jsonNode = mapper.readTree(body);

            JsonNode stacktrace = jsonNode.get("backtrace");
            if (stacktrace != null) {
                // The elements of the backtrace node are joined with newlines and written as one
                // error log entry.
                LOGGER.error(StringUtils.join(stacktrace.elements(), "\n"));
            }
        }

        // Runs after the logging; the summary is always the fixed text, whatever error arrived.
        pushNotifierError(summary, detail);
    }

}
