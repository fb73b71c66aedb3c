package com.fenrerex.mediacentric.coredb.neo4j;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.http.JsonRestClient;

/**
 * HTTP client of the affiliation endpoints of the graph server (009's AffiliationsManagementWS,
 * mounted at the base URL): get, create or update, add neighbours.
 */
public class AffiliationsRequester {

    private static final Logger LOGGER = LoggerFactory.getLogger(AffiliationsRequester.class);

    private final JsonRestClient client;

    public AffiliationsRequester(String baseUrl) {
        this.client = new JsonRestClient(baseUrl, Map.of());
    }

    /** The stored affiliation of the account; an empty affiliation when the graph has none or cannot be reached. */
    public Neo4jAffiliation getAffiliationRequest(String broadcaster, String account) {
        Neo4jAffiliation affiliation = new Neo4jAffiliation();
        try {
            RestResponse response = client.send("GET", "/affiliations/get/" + JsonRestClient.segment(broadcaster) + "/"
                    + JsonRestClient.segment(account), null);
            if (response.getStatus() == 200) {
                affiliation.fromJson(response.getEntity());
            } else {
                LOGGER.debug("No affiliation {}/{}: {}", broadcaster, account, response.getStatus());
            }
        } catch (MediaCentricException ex) {
            LOGGER.error(ex.getMessage());
        }
        return affiliation;
    }

    /** Creates or updates the affiliation (its JSON) in the graph of the feed; returns its key. */
    public String createOrUpdate(String affiliationJson, Integer feedId) throws MediaCentricException {
        return check(client.send("POST", "/affiliations/create/" + feedId, affiliationJson), "Affiliation not stored");
    }

    /** Links the affiliation to its neighbours (direction 1: towards them, 2: from them). */
    public void addNeighbors(String affiliationKey, String relation, short direction, List<String> neighbors)
            throws MediaCentricException {
        check(client.send("PUT", "/affiliations/addneighbors/" + JsonRestClient.segment(affiliationKey) + "/"
                + JsonRestClient.segment(relation) + "/" + direction,
                new JSONObject().put("neighbors", neighbors).toString()), "Neighbours of " + affiliationKey + " not linked");
    }

    private static String check(RestResponse response, String failure) throws MediaCentricException {
        if (response.getStatus() != 200) {
            throw new MediaCentricException(failure + " (" + response.getStatus() + "): " + response.getEntity());
        }
        return response.getEntity();
    }
}
