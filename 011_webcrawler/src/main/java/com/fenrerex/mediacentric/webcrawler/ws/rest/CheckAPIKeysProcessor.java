/*
 * Checks whether the Shodan, Dailymotion and YouTube credentials work by making one real call per
 * service, and records each outcome with the key in use as a result item. Beans are fetched from
 * the Spring application context at call time, and the order matters: the data manager must be set
 * before the Shodan check, and the client service and key holder before the two video checks.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.apicheck.AbstractApiCheckProcessor;
import com.fenrerex.mediacentric.commons.rest.apicheck.ApiCheckResultItem;
import com.fenrerex.mediacentric.commons.spring.utils.ApplicationContextUtils;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.service.OSINTClientService;
import com.fenrerex.mediacentric.webcrawler.shodan.service.ShodanCollectorService;
import com.fenrerex.mediacentric.webcrawler.utils.AuthenticationKeysHolder;
import com.fasterxml.jackson.databind.JsonNode;
import com.restshodan.client.exception.ShodanApiException;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class CheckAPIKeysProcessor extends AbstractApiCheckProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckAPIKeysProcessor.class);

    @Autowired
    public DataManager dataManager;

    public OSINTClientService osintClient;

    public AuthenticationKeysHolder authKeysHolder;

    public List<ApiCheckResultItem> checkApiKeys() {
        ApplicationContext appCtx = ApplicationContextUtils.getApplicationContext();
        // Overwrites the injected field; checkShodanKey builds its ShodanCollectorService from
        // this value, so this assignment must come before it.
        dataManager = (DataManager) appCtx.getBean("dataManager");

        List<ApiCheckResultItem> checkResult = new LinkedList<ApiCheckResultItem>();

        ApiCheckResultItem shodanResult = new ApiCheckResultItem("shodan");
        checkShodanKey(shodanResult);
        checkResult.add(shodanResult);

        osintClient = (OSINTClientService) appCtx.getBean("oSINTClientService");
        authKeysHolder = (AuthenticationKeysHolder) appCtx.getBean("authenticationKeysHolder");

        // Dailymotion
        ApiCheckResultItem dailyMotionResult = new ApiCheckResultItem("dailymotion");
        // Starts at 2 and becomes 0 only when the profile is configured and the user-info call for
        // a fixed account returns a non-null node; a missing profile or a null answer both leave
        // 2.
        int dailymotionStatus = 2;

        if (osintClient.checkProfile("dailymotion")) {
            // appel uri-->
            JsonNode appelDailyMotion = osintClient.getUserInfo("dailymotion", "telerama");
            if (appelDailyMotion != null) {
                dailymotionStatus = 0;
            }
        }
        // else La clé n'est pas définie
        int finalcode = getFinalStatus(dailymotionStatus, -1);

        // The reported key is the Dailymotion client id, whatever the check outcome.
        dailyMotionResult.add(authKeysHolder.getDailymotionProperties().getClientId(), finalcode, "-");
        checkResult.add(dailyMotionResult);

        // Youtube
        ApiCheckResultItem youtubeResult = new ApiCheckResultItem("youtube");
        int youtubeStatus = 2;

        // Same pattern as Dailymotion, but the probe fetches info for one fixed video id and the
        // reported key is the YouTube API key.
        if (osintClient.checkProfile("youtube")) {
            // appel uri-->
            JsonNode appelYoutube = osintClient.getVideoInfo("youtube", "G5pge3YOqYw");
            if (appelYoutube != null) {
                youtubeStatus = 0;
            }
        }
        // else La clé n'est pas définie
        finalcode = getFinalStatus(youtubeStatus, -1);

        youtubeResult.add(authKeysHolder.getYoutubeProperties().getKey(), finalcode, "-");
        checkResult.add(youtubeResult);

        return checkResult;
    }

    private void checkShodanKey(ApiCheckResultItem shodanResult) {
        String keyId = "";
        // Stays 2 when the key is empty, because no search is made, or when a
        // MediaCentricException occurs; a search that returns normally sets it to 0.
        int status = 2;
        try {
            ShodanCollectorService shodanService = new ShodanCollectorService(dataManager);
            keyId = shodanService.getShodanKeys().getApiKey();
            if (!keyId.isEmpty()) {
                shodanService.ipSearch("0.0.0.0");
                status = 0;
            }
        } catch (ShodanApiException sae) {
            // 401 signifie not authorized
            if (sae.getMessage().contains("401")) {
                status = 2;
                LOGGER.error("API check for Shodan encountered an exception : message = {}", sae.getMessage());
                LOGGER.trace("ShodanApiException caught", sae);
            } else {
                // Any Shodan error whose message lacks 401 is recorded as 0, the same as a
                // successful search.
                status = 0;
            }
        } catch (MediaCentricException e) {
            LOGGER.error("API check  for Shodan encountered an exception : message = {}", e.getMessage());
            LOGGER.trace("MediaCentricException caught", e);
        }

        int finalcode = getFinalStatus(status, -1);

        shodanResult.add(keyId, finalcode, "-");
    }

}
