package com.fenrerex.mediacentric.coredb.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;

/**
 * A client of a JSON web service of the platform (graph server, crawler, proxy pool, SourceBox):
 * requests on paths under its base URL, with the headers it is given.
 */
public class JsonRestClient {

    private final String baseUrl;

    private final Map<String, String> headers;

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public JsonRestClient(String baseUrl, Map<String, String> headers) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.headers = headers;
    }

    /** A path segment with its reserved characters escaped. */
    public static String segment(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Sends the request (a JSON body for POST and PUT, none when null) and returns the answer. */
    public RestResponse send(String method, String path, String jsonBody) throws MediaCentricException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(30))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) {
            request.header("Content-Type", "application/json");
        }
        headers.forEach(request::header);
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new RestResponse(response.statusCode(), String.valueOf(response.statusCode()), response.body());
        } catch (IOException ex) {
            throw new MediaCentricException(method + " " + baseUrl + path + " failed: " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new MediaCentricException(method + " " + baseUrl + path + " interrupted", ex);
        }
    }
}
