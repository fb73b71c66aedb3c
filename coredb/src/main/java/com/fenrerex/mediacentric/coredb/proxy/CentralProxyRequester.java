package com.fenrerex.mediacentric.coredb.proxy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.proxy.Proxy;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.http.JsonRestClient;

/**
 * Client of the central proxy pool (Spring bean "centralProxyRequester", URL from the setting
 * centralproxy.url): GET /proxies/random[?country=ISO] answers {"host", "port", "user",
 * "password"} of a proxy in service, 404 when it has none.
 */
public class CentralProxyRequester {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentralProxyRequester.class);

    private final JsonRestClient client;

    public CentralProxyRequester(String url) {
        client = new JsonRestClient(url, Map.of());
    }

    public Proxy getRandomProxy() {
        return getRandomProxyByCountry("");
    }

    /** A proxy of the pool located in the country (any country for a blank one), or null. */
    public Proxy getRandomProxyByCountry(String country) {
        String path = "/proxies/random"
                + (country == null || country.isBlank() ? "" : "?country=" + JsonRestClient.segment(country));
        try {
            RestResponse response = client.send("GET", path, null);
            if (response.getStatus() != 200) {
                LOGGER.warn("No proxy from the central pool ({}): {}", response.getStatus(), response.getEntity());
                return null;
            }
            JSONObject proxy = new JSONObject(response.getEntity());
            return new Proxy(proxy.getString("host"), proxy.getInt("port"), proxy.optString("user", null),
                    proxy.optString("password", null));
        } catch (MediaCentricException | JSONException ex) {
            LOGGER.error("Central proxy pool: {}", ex.getMessage());
            return null;
        }
    }
}
