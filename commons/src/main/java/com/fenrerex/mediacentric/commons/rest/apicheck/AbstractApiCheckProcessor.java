package com.fenrerex.mediacentric.commons.rest.apicheck;

import java.util.List;

import org.apache.camel.Exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Checks the keys of the outside APIs a program uses. The API-key check REST service
 * (ApiCheckRestService) calls {@link #checkApiKeys()} of every such bean; as a Camel processor
 * it answers with the same JSON report.
 */
public abstract class AbstractApiCheckProcessor extends AbstractMediacentricProcessor {

    public static final int NOT_CHECKED = -1;
    public static final int OK = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One result per API checked. */
    public abstract List<ApiCheckResultItem> checkApiKeys();

    /** Worst of two statuses (NOT_CHECKED counts for nothing). */
    public static int getFinalStatus(int status, int otherStatus) {
        return Math.max(status, otherStatus);
    }

    /** The JSON report of the results: [{"api", "status", "keys": [{"key", "status", "message"}]}]. */
    public static String toJson(List<ApiCheckResultItem> results) throws JsonProcessingException {
        return MAPPER.writeValueAsString(results);
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, false, false);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        answer.setHeader(Exchange.CONTENT_TYPE, "application/json");
        answer.setBody(toJson(checkApiKeys()));
    }
}
