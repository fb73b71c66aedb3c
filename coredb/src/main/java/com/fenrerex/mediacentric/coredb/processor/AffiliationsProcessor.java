package com.fenrerex.mediacentric.coredb.processor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.neo4j.AffiliationsRequester;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;

/**
 * The affiliation requests of the collectors. The static methods queue a request on the endpoint
 * "affiliations_requests" (one queue, so a link request follows the creations sent before it);
 * this processor, on the route consuming that queue, carries each one out on the graph server.
 * Headers: mc_tech_affiliation_action ("create" with mc_doc_feed_id and the affiliation JSON as
 * body, or "addneighbors" with mc_tech_affiliation_key, mc_tech_relation, mc_tech_direction and
 * the neighbour keys as a JSON list body).
 */
public class AffiliationsProcessor extends AbstractMediacentricProcessor {

    public static final String ENDPOINT = "affiliations_requests";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AffiliationsRequester requester;

    public AffiliationsProcessor(AffiliationsRequester requester) {
        this.requester = requester;
    }

    /** Queues the creation (or update) of the affiliation in the graph of the feed. */
    public static void sendMeCreateOrUpdateRequest(Neo4jAffiliation affiliation, Integer feedId, ProducerTemplate producer) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_tech_affiliation_action", "create");
        headers.put("mc_doc_feed_id", feedId);
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, ENDPOINT), affiliation.toJson(), headers);
    }

    /** Queues the links of the affiliation to its neighbours (direction 1: following, 2: followers). */
    public static void sendMeAddNeighborsRequest(String affiliationKey, String relation, short direction,
            List<String> neighbors, ProducerTemplate producer) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("mc_tech_affiliation_action", "addneighbors");
        headers.put("mc_tech_affiliation_key", affiliationKey);
        headers.put("mc_tech_relation", relation);
        headers.put("mc_tech_direction", direction);
        try {
            producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, ENDPOINT), MAPPER.writeValueAsString(neighbors),
                    headers);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Cannot write the neighbours of " + affiliationKey, ex);
        }
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();
        String action = in.getHeader("mc_tech_affiliation_action", "", String.class);
        String body = in.getBody(String.class);
        if ("create".equals(action)) {
            requester.createOrUpdate(body, in.getHeader("mc_doc_feed_id", -1, Integer.class));
        } else if ("addneighbors".equals(action)) {
            List<String> neighbors = MAPPER.readValue(body,
                    MAPPER.getTypeFactory().constructCollectionType(List.class, String.class));
            requester.addNeighbors(in.getHeader("mc_tech_affiliation_key", String.class),
                    in.getHeader("mc_tech_relation", String.class), in.getHeader("mc_tech_direction", Short.class),
                    neighbors);
        } else {
            throw new IllegalArgumentException("Unknown affiliation request " + action);
        }
    }
}
