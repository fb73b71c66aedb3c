/*
 * Sends the GET and POST requests a RestRequest describes and turns each answer into a
 * RestResponse with status, reason phrase and body text. Both public methods build an Apache
 * HttpClient method object and pass it to execute. execute adds the query parameters to the URL
 * and opens a fresh client from HttpClientFactory with the request's proxy. It closes the client
 * and the response before returning. Failures are logged and returned as null rather than thrown,
 * so callers must check for null before reading a status. The singleton holds no per-request
 * state.
 */
package com.fenrerex.mediacentric.commons.rest.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.http.HttpClientFactory;

/**
 * Runs RestRequests. A request that gets no answer (unreachable server, time-out, bad URL) gives
 * null, the failure being logged.
 */
public final class RestEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestEngine.class);
    private static final RestEngine INSTANCE = new RestEngine();

    private RestEngine() {
    }

    public static RestEngine getInstance() {
        return INSTANCE;
    }

    public RestResponse get(RestRequest request) {
        return execute(new HttpGet(), request);
    }

    /**
     * POST: the file as multipart (form parameters as text parts), else the form parameters
     * URL-encoded, else the body (JSON when it starts with '{' or '[', plain text otherwise).
     */
    public RestResponse post(RestRequest request) {
        HttpPost post = new HttpPost();
        if (request.getInputFile() != null) {
            MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
            // The file goes in a part named "file", with the file's own name as its file name. The
            // content type given to setInputFile becomes the part's MIME type.
            multipart.addBinaryBody("file", request.getInputFile(), ContentType.create(request.getInputContentType()),
                    request.getInputFile().getName());
            if (request.getParameters() != null) {
                // A null parameter value becomes the text "null" in a multipart text part. The
                // URL-encoded branch works differently: there, pairs turns a null value into an
                // empty value.
                request.getParameters().forEach((k, v) -> multipart.addTextBody(k, String.valueOf(v),
                        ContentType.create("text/plain", StandardCharsets.UTF_8)));
            }
            post.setEntity(multipart.build());
        } else if (request.getParameters() != null) {
            // Form parameters take precedence over a body, so when both are set the body is not
            // sent.
            post.setEntity(new UrlEncodedFormEntity(pairs(request.getParameters()), StandardCharsets.UTF_8));
        } else if (request.getBody() != null) {
            String body = request.getBody().trim();
            // Only a trimmed copy is tested, and the untrimmed body is what gets sent. For
            // example, "  [1,2]" is sent as JSON, leading blanks included.
            boolean json = body.startsWith("{") || body.startsWith("[");
            post.setEntity(new StringEntity(request.getBody(),
                    json ? ContentType.APPLICATION_JSON : ContentType.create("text/plain", StandardCharsets.UTF_8)));
        }
        // When none of file, parameters or body is set, the POST goes out with no entity.
        return execute(post, request);
    }

    private static RestResponse execute(HttpRequestBase method, RestRequest request) {
        try {
            URIBuilder uri = new URIBuilder(request.getUrl());
            if (request.getQueryParameters() != null) {
                // Query parameters are appended to any the URL already carries. Values go through
                // String.valueOf, so a null value is sent as "null".
                request.getQueryParameters().forEach((k, v) -> uri.addParameter(k, String.valueOf(v)));
            }
            method.setURI(uri.build());
        } catch (URISyntaxException e) {
            LOGGER.error("Bad URL {}: {}", request.getUrl(), e.getMessage());
            return null;
        }
        try (CloseableHttpClient client = HttpClientFactory.create(request.getProxy(), request.getUrl());
                CloseableHttpResponse response = client.execute(method)) {
            // An answer without an entity, such as a 204, gives a null body rather than an empty
            // string.
            String entity = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Error statuses such as 404 or 500 still come back as a RestResponse. Only a failure
            // to get any answer gives null.
            return new RestResponse(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase(), entity);
        } catch (IOException e) {
            LOGGER.error("{} {} failed: {}", method.getMethod(), request.getUrl(), e.getMessage());
            return null;
        }
    }

    static List<NameValuePair> pairs(Map<String, Object> values) {
        List<NameValuePair> pairs = new ArrayList<>();
        // A null value becomes an empty string, so a key "a" mapped to null is sent as "a=". The
        // map's iteration order decides the order of the pairs.
        values.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v == null ? "" : String.valueOf(v))));
        return pairs;
    }
}
