/*
 * Turns place names into stored latitude and longitude. process reads the list in the
 * mc_doc_location header. For each entry, processLocation asks the geo-conversion DAO for a stored
 * result and calls callLocationIQ only when that result is empty. callLocationIQ builds a
 * LocationIQ search URL from application properties, sends a GET through the default proxy, and
 * stores the coordinates of the highest-importance result. A daily rate-limit marker kept in the
 * DAO suppresses further calls while it applies. Per-second and per-minute limits throw
 * TooManyLocationIQRequestsException, which leaves process and skips the document's remaining
 * locations.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.geomap;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoGeoLocConversion;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertLocationProcessor extends NotificationProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ConvertLocationProcessor.class);

    /**
     * Skips the web service when the DAO already reports a non-empty conversion, so an already
     * converted location costs no LocationIQ request.
     */
    private void processLocation(String location) throws TooManyLocationIQRequestsException {
        LOGGER.debug("GEO process location {}", location);
        MongoGeoLocConversion locationConversionRes = MediacentricDaoFactory.getGeoLocConversionDao().findGeoLocConversion(location);
        LOGGER.debug("GEO find locationConversionRes {}", locationConversionRes);
        if (locationConversionRes.isEmpty()) {
            LOGGER.debug("GEO then try to find locationConversionRes for location {}", location);
            callLocationIQ(location);
        }
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Returns without any request once the DAO reports the daily limit reached for the current
     * time. Stores nothing when the call fails, finds nothing or returns unparsable JSON, and
     * throws only for per-second and per-minute limits.
     */
    public void callLocationIQ(String location) throws TooManyLocationIQRequestsException {
        // One instant serves both the daily-limit check and, on a daily-limit answer, the marker
        // recorded in the DAO.
        final Date now = new Date();
        if (MediacentricDaoFactory.getGeoLocConversionDao().isRateLimitedDayReached(now)) {
            return;
        }

        // The fixed query template is appended to the configured base; with the default base and
        // location "Lyon" the result reads .../v1/search.php?key=<key>&q=Lyon&format=json.
        String locationIQUrl = ApplicationProperties.getInstance().getProperty("locationIQ.url",
                "https://eu1.locationiq.com/v1/search.php") + "?key=%KEY&q=%QUERY&format=json";
        String locIQKey = ApplicationProperties.getInstance().getProperty("locationIQ.apikey", "YOUR_LOCATIONIQ_API_KEY");
        locationIQUrl = locationIQUrl.replace("%KEY", locIQKey);
        String encodedLocation;
        try {
            // URLEncoder form-encodes the name, e.g. "Paris, France" becomes "Paris%2C+France", so
            // commas, ampersands or equals signs cannot break the query string. The checked
            // exception cannot occur for UTF-8, which every JVM supports.
            encodedLocation = URLEncoder.encode(location, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        locationIQUrl = locationIQUrl.replace("%QUERY", encodedLocation);
        // The API key is masked before logging.
        LOGGER.debug("locationIQ url: {}", locationIQUrl.replace("key=" + locIQKey, "key=***"));

        HttpProxy proxyToUse = ProxyProvider.getInstance().getDefaultProxy();

        RestRequest request = new RestRequest(URLUtils.escapeUrl(locationIQUrl));
        request.setProxy(proxyToUse);
        RestResponse response = RestEngine.getInstance().get(request);
        String jsonResponse = response.getEntity();
        // Starts empty so that 404, 429, any other status or a parse failure reach the final check
        // with nothing to store; statuses other than 200, 404 and 429 fall through without a log.
        List<Map<String, Object>> locIQResList = new ArrayList<>();
        switch (response.getStatus()) {
            case 200:
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson reads each JSON object of the array as a Map, decimal numbers as
                    // Double, and the lat and lon fields, which the code reads as strings, as
                    // String.
                    locIQResList = mapper.readValue(jsonResponse, List.class);
                } catch (IOException ex) {
                    LOGGER.error("Unable to parse LocationIQ WS response");
                    LOGGER.debug("=>", ex);
                }
                break;
            case 404:
                LOGGER.warn("External LocationIQ cannot resolv given location {}", location);
                break;
            case 429:
                // The response body tells the three limits apart. The daily one is recorded and
                // notified without an exception, so later locations are still processed and meet
                // the daily-limit check first.
                if (StringUtils.contains(jsonResponse, "Rate Limited Day")) {
                    // Daily limit reached: remember it and raise a notification
                    LOGGER.warn("Unfortunately, the limit of 5,000 requests per day has been reached");
                    MediacentricDaoFactory.getGeoLocConversionDao().addRateLimitedDayReached(now);
                    pushNotifierWarning("Rate limited queries reached for today", "The limit of 5,000 requests per day has been reached for geoloc conversion LocationIQ free API");
                } else if (StringUtils.contains(jsonResponse, "Rate Limited Second")) {
                    // Thrown out of process, this stops the loop over the current document's
                    // locations.
                    throw new TooManyLocationIQRequestsException("Request exceeded the per-second LocationIQ rate-limits");
                } else if (StringUtils.contains(jsonResponse, "Rate Limited Minute")) {
                    throw new TooManyLocationIQRequestsException("Request exceeded the per-minute LocationIQ rate-limits");
                } else {
                    LOGGER.error("An unknown error occurred during LocationIQ WS call for {}: {}", location, jsonResponse);
                }
                break;
        }
        // If LocationIQ found results
        if (!locIQResList.isEmpty()) {
            // Sort results by decreasing importance
            Collections.sort(locIQResList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (o1 instanceof Map && o2 instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> res1 = (Map<String, Object>) o1;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> res2 = (Map<String, Object>) o2;
                        double score1 = (Double) res1.getOrDefault("importance", 0d);
                        double score2 = (Double) res2.getOrDefault("importance", 0d);
                        if (score1 == score2) {
                            return 0;
                        } else if (score1 < score2) {
                            return 1;
                        }
                        return -1;
                    }
                    return 0;
                }
            });
            Map<String, Object> firstRes = locIQResList.get(0);
            // Double.parseDouble throws NumberFormatException for non-numeric text, which is not
            // caught here.
            String latStr = (String) firstRes.get("lat");
            String longStr = (String) firstRes.get("lon");
            if (StringUtils.isNotBlank(latStr) && StringUtils.isNotBlank(longStr)) {
                Double latitude = Double.parseDouble(latStr);
                Double longitude = Double.parseDouble(longStr);
                // Only the top-ranked result is stored; the other results are discarded.
                MediacentricDaoFactory.getGeoLocConversionDao().createGeolocConversionResult(location, latitude, longitude);
            } else {
                LOGGER.error("Latitude or longitude is missing in LocationIQ result for location {}", location);

            }

        }
    }

    /**
     * uid serves only in log messages. A missing location header ends processing quietly;
     * otherwise each listed location is processed in order.
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();

        // Retrieves basic containers information coming from the document
        String uid = in.getHeader("mc_doc_uid", "", String.class);

        @SuppressWarnings("unchecked")
        List<String> locations = (List<String>) in.getHeader("mc_doc_location");
        if (Objects.isNull(locations)) {
            LOGGER.debug("No location was found in document {}", uid);
        } else {
            for (String location : locations) {
                processLocation(location);
            }
        }
    }

}
