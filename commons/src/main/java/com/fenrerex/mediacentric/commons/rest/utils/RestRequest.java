package com.fenrerex.mediacentric.commons.rest.utils;

import java.io.File;
import java.util.Map;

import com.fenrerex.mediacentric.commons.http.HttpProxy;

/**
 * An HTTP request for RestEngine: URL, query parameters, and for a POST either a body, form
 * parameters or a file (sent as multipart part "file", with the form parameters beside it).
 */
public class RestRequest {

    private final String url;
    private String body;
    private Map<String, Object> parameters;
    private Map<String, Object> queryParameters;
    private File inputFile;
    private String inputContentType;
    private HttpProxy proxy;

    public RestRequest(String url) {
        this.url = url;
    }

    /** Request to the path under the base URL (one '/' between them). */
    public RestRequest(String baseUrl, String path) {
        this(baseUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, Object> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public File getInputFile() {
        return inputFile;
    }

    public String getInputContentType() {
        return inputContentType;
    }

    public void setInputFile(File inputFile, String contentType) {
        this.inputFile = inputFile;
        this.inputContentType = contentType;
    }

    public HttpProxy getProxy() {
        return proxy;
    }

    public void setProxy(HttpProxy proxy) {
        this.proxy = proxy;
    }
}
