/*
 * Holds the parts of one call to the OSINT API: a relative URL, an HTTP method, optional query
 * parameters, headers always containing the auth token, and an optional string body.
 * getHttpRequest turns these into an Apache HttpClient request with uniform timeouts. It appends
 * the parameters to the URL and copies every header onto the request.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to build the org.apache.http.HttpRequest
 */
public class OSINTRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSINTRequest.class);
    private String url;
    private HttpAction action;
    /**
     * Stays null until the first addParameter call; getHttpRequest treats null and empty alike.
     */
    private Map<String, String> parameters;
    private final Map<String, String> headers;
    private String body;

    /**
     * Supported HTTP methods
     */
    public enum HttpAction {

        GET, POST, PUT, DELETE
    };

    /**
     * Milliseconds, applied to the connection-request, connect and socket timeouts, i.e. 5 seconds
     * each.
     */
    private final Integer HTTP_TIMEOUT = 5000;

    public OSINTRequest(String token, String url, HttpAction action) {
        this.url = url;
        this.action = action;
        this.headers = new HashMap<>();
        // Every request carries the token as the X-Auth-Token header; addHeader can overwrite it
        // by using the same key.
        this.headers.put("X-Auth-Token", token);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpAction getAction() {
        return action;
    }

    public void setAction(HttpAction action) {
        this.action = action;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public HttpRequest getHttpRequest() {
        HttpRequest httpActionRequest = null;
        // Parameters are appended as given and the trailing '&' is stripped. For example, url "/a"
        // with {q=x, n=2} becomes "/a?q=x&n=2", in HashMap iteration order. The composed URL is
        // stored back into url, so getUrl afterwards returns it with the query.
        if (parameters != null && !parameters.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder(url);
            urlBuilder.append("?");
            for (Map.Entry entry : parameters.entrySet()) {
                urlBuilder.append(entry.getKey());
                urlBuilder.append("=");
                urlBuilder.append(entry.getValue());
                urlBuilder.append("&");
            }
            url = StringUtils.removeEnd(urlBuilder.toString(), "&");
        }
        final RequestConfig timeoutConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(HTTP_TIMEOUT)
                .setConnectTimeout(HTTP_TIMEOUT)
                .setSocketTimeout(HTTP_TIMEOUT)
                .build();
        // Only POST and PUT attach the body; GET and DELETE ignore it.
        switch (action) {
            case GET:
                HttpGet httpGet = new HttpGet(this.url);
                httpGet.setConfig(timeoutConfig);
                httpActionRequest = httpGet;
                break;
            case POST:
                HttpPost httpPost = new HttpPost(this.url);
                HttpEntity entity = createHttpEntity(body);
                // A null body yields no entity, so the POST or PUT is sent without a body.
                if (entity != null) {
                    httpPost.setEntity(entity);
                }
                httpPost.setConfig(timeoutConfig);
                httpActionRequest = httpPost;
                break;
            case PUT:
                HttpPut httpPut = new HttpPut(this.url);
                entity = createHttpEntity(body);
                if (entity != null) {
                    httpPut.setEntity(entity);
                }
                httpPut.setConfig(timeoutConfig);
                httpActionRequest = httpPut;
                break;
            case DELETE:
                HttpDelete httpDelete = new HttpDelete(this.url);
                httpDelete.setConfig(timeoutConfig);
                httpActionRequest = httpDelete;
                break;
        }
        if (headers != null && !headers.isEmpty() && httpActionRequest != null) {
            for (Map.Entry entry : headers.entrySet()) {
                // Headers are added after the method-specific request is built, including the
                // token set in the constructor.
                httpActionRequest.addHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return httpActionRequest;
    }

    private HttpEntity createHttpEntity(String body) {
        ByteArrayEntity entity = null;
        if (body != null) {
            try {
                // The body is sent as UTF-8 bytes. No content type is set on the entity itself;
                // callers supply it as a header.
                entity = new ByteArrayEntity(body.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("la requ\u00eate est mal form\u00e9e : " + e.getMessage());
            }
        }
        return entity;
    }
}
