// Stand-in for the restshodan client (not served by any registry): the calls the project makes,
// as plain HTTP GETs with Jackson, against the base URL of system property shodan.api.url.
package com.restshodan;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.restshodan.client.Connection;
import com.restshodan.client.exception.ShodanApiException;
import com.restshodan.client.exception.ShodanNetworkException;
import com.restshodan.client.type.api.host.ip.HostIpResponse;
import com.restshodan.client.type.api.host.search.HostSearchResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Shodan REST API client: GET /shodan/host/{ip} and GET /shodan/host/search, with the key as the
 * "key" query parameter. A reply other than 200 throws ShodanApiException whose message starts
 * with the HTTP status ("401: ..."); an I/O failure throws ShodanNetworkException.
 */
public class ApiShodanService {

    public static final String BASE_URL_PROPERTY = "shodan.api.url";

    static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String apiKey;

    public ApiShodanService(String apiKey) {
        this.apiKey = apiKey;
    }

    /** A null proxy means a direct connection. */
    public HostIpResponse hostIp(Proxy proxy, String ip) {
        return get(proxy, "/shodan/host/" + encode(ip), HostIpResponse.class);
    }

    /** Pages of 100 matches, fetched one by one as the connection is iterated. */
    public Connection<HostSearchResponse> hostSearchByConnection(String query, Proxy proxy) {
        return new Connection<>(page -> get(proxy, "/shodan/host/search?query=" + encode(query) + "&page=" + page,
                HostSearchResponse.class));
    }

    private <T> T get(Proxy proxy, String pathAndQuery, Class<T> type) {
        String base = System.getProperty(BASE_URL_PROPERTY, "http://localhost:9083");
        String url = base.replaceAll("/+$", "") + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?")
                + "key=" + encode(apiKey);
        try {
            URL target = new URL(url);
            HttpURLConnection http = (HttpURLConnection) (proxy == null ? target.openConnection()
                    : target.openConnection(proxy));
            http.setConnectTimeout(30000);
            http.setReadTimeout(60000);
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ShodanApiException(status + ": " + errorMessage(http.getErrorStream()));
            }
            try (InputStream in = http.getInputStream()) {
                return MAPPER.readValue(in, type);
            }
        } catch (ShodanApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ShodanNetworkException("Shodan request failed: " + e.getMessage(), e);
        }
    }

    private static String errorMessage(InputStream err) throws IOException {
        if (err == null) {
            return "";
        }
        try (InputStream in = err) {
            byte[] body = in.readAllBytes();
            try {
                JsonNode error = MAPPER.readTree(body).get("error");
                if (error != null) {
                    return error.asText();
                }
            } catch (IOException notJson) {
                // plain-text error body
            }
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
