package com.fenrerex.mediacentric.coredb.sourcebox;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.http.JsonRestClient;

/**
 * Client of the SourceBox collecting service (URL from the setting sourcebox.url), authenticated
 * by its API key (header X-Api-Key). A source is created (POST /sources, answering {"sourcekey"}),
 * updated (PUT /sources) and polled (GET /sources/{sourcekey}/documents, answering {"results"}).
 * A service that cannot be reached gives a 503 answer.
 */
public class SourceBoxController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceBoxController.class);

    private final JsonRestClient client;

    public SourceBoxController(String apiKey) {
        client = new JsonRestClient(
                ApplicationProperties.getInstance().getProperty("sourcebox.url", "http://localhost:8098/sourcebox"),
                Map.of("X-Api-Key", apiKey == null ? "" : apiKey));
    }

    private RestResponse send(String method, String path, String body) {
        try {
            return client.send(method, path, body);
        } catch (MediaCentricException ex) {
            LOGGER.error("SourceBox: {}", ex.getMessage());
            return new RestResponse(503, ex.getMessage(), null);
        }
    }

    public RestResponse createSource(SourceBoxRequest request) {
        return send("POST", "/sources", request.toJson());
    }

    public RestResponse updateSource(SourceBoxRequest request) {
        return send("PUT", "/sources", request.toJson());
    }

    public RestResponse getSourceDocuments(SourceBoxRequest request) {
        return send("GET", "/sources/" + JsonRestClient.segment(request.getParameter(SourceBoxRequestEnum.SOURCEKEY))
                + "/documents", null);
    }
}
