/*
 * Sends OSINT requests over HTTP to a host and port set through the setters, and reduces each
 * reply to a status line or a parsed JSON tree. Both execute and executeAndGetJsonResponse go
 * through exec, which builds a new client for each call and returns null when the request fails
 * with an I/O error. The callers then release the response entity. Host and port must be set
 * before the first call, because exec builds its target from them. Version and the OAuth token are
 * only stored here, for subclasses to build paths and requests. toJson serialises request bodies
 * and yields null when Jackson cannot write the object.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.MediaCentricHttpClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSINTAbstractService {

    /**
     * Used in two places: as the log prefix when exec catches an I/O error, and as the reason
     * phrase of the substitute 404 status that execute returns when no response arrived.
     */
    public static final String ERROR_OSINT = "Problème lors de l'execution de la requête http à OSINT" +
                                             " (le système est-il démarré ?) : ";

    protected final static Logger LOGGER = LoggerFactory.getLogger(OSINTAbstractService.class);

    private String host;

    private Integer port;

    protected String version;

    protected String oAuthToken;

    protected static final String SOURCE = "source";

    protected static final String RESPONSE = "response";

    protected static final String PROXY = "proxy";

    /**
     * Appelle le service REST vers OSINT et retourne le statusLine de la réponse
     *
     * @param osintRequest la requete Osint
     *
     * @return le status line
     */
    protected StatusLine execute(OSINTRequest osintRequest) {

        // Only the status is kept, so the body is read to its end and discarded; consumeQuietly
        // also closes the content stream and ignores I/O errors while doing so.
        HttpResponse response = exec(osintRequest, HttpProxy.NO_PROXY);

        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }

        // A null response means exec caught an IOException, so callers get an HTTP/1.1 404
        // carrying ERROR_OSINT instead of a null status line.
        return (response != null) ? response.getStatusLine() :
                   new BasicStatusLine(new ProtocolVersion("http", 1, 1), 404,
                                       ERROR_OSINT);
    }

    /**
     * Appelle le service REST vers OSINT et retourne le JsonNode de la réponse.
     *
     * @param osintRequest la requete osint
     *
     * @return json node
     */
    protected JsonNode executeAndGetJsonResponse(OSINTRequest osintRequest) {

        ObjectMapper mapper = new ObjectMapper();

        JsonNode json = null;

        HttpResponse response = exec(osintRequest, HttpProxy.NO_PROXY);

        if (response != null) {
            // Only codes below 300 are parsed. For example, 200 or 204 go on to read the entity,
            // while 302 or 500 are logged and leave json null.
            if (response.getStatusLine().getStatusCode() < 300) {
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    try {
                        // readTree parses the whole content stream into one tree; an unreadable or
                        // malformed body is logged and leaves json null.
                        json = mapper.readTree(httpEntity.getContent());
                    } catch (IOException e) {
                        LOGGER.error("impossible de lire la réponse pour la requête : {} \n {}", osintRequest.getUrl(), e.getMessage());
                    }
                } else {
                    LOGGER.error("Got null entity from OSINT service request=" + osintRequest.toString() + "   response = " + response.getStatusLine());
                }
            } else {
                LOGGER.error("Got invalid response code {}\u00a0from OSINT service request {} ", response.getStatusLine().getStatusCode(), osintRequest.toString());
            }
            // Runs for every non-null response, whichever branch was taken, so the connection is
            // released even when the body was never read.
            EntityUtils.consumeQuietly(response.getEntity());
        } else {
            LOGGER.error("Got null response from OSINT service request {} ", osintRequest.getUrl().toString());
        }

        // Null covers four cases: no response, a status of 300 or above, a missing entity, or a
        // body that could not be parsed.
        return json;

    }

    private HttpResponse exec(OSINTRequest osintRequest, HttpProxy httpProxy) {

        // Both callers pass NO_PROXY, so the httpProxy argument is the same for every request sent
        // from this class.
        HttpClient httpClient = new MediaCentricHttpClient(httpProxy);

        // Subclasses give the request only a path, such as /api/..., and this host and port supply
        // the target it is sent to.
        HttpHost httpHost = new HttpHost(host, port);

        HttpResponse response = null;

        LOGGER.debug("Envoi d'une requete {} vers osintAPI, Url : {}", osintRequest.getAction().toString(), osintRequest.getUrl());
        LOGGER.debug("Body : {}", osintRequest.getBody());
        LOGGER.debug("Parameters : {}", osintRequest.getParameters());
        LOGGER.debug("Headers : {}", osintRequest.getHeaders());

        try {
            // Only IOException is caught and turned into a null response; runtime exceptions from
            // the client reach the caller.
            response = httpClient.execute(httpHost, osintRequest.getHttpRequest());
        } catch (IOException e) {
            LOGGER.error(ERROR_OSINT + e.getMessage());
        }

        return response;

    }

    /**
     * A new ObjectMapper is built on each call; when serialisation fails the error is logged and
     * null is returned instead of a JSON string.
     */
    protected String toJson(Object o) {

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            LOGGER.error("Impossible de sérializer l'objet : " + e.getMessage());
        }
        return null;
    }

    public void setHost(String host) {

        this.host = host;
    }

    public void setPort(Integer port) {

        this.port = port;
    }

    public void setVersion(String version) {

        this.version = version;
    }

    public void setOAuthToken(String oAuthToken) {

        this.oAuthToken = oAuthToken;
    }

}
