/*
 * Reports avatar health as an integer level by querying two HTTP endpoints under a base URL taken
 * from the servicesagent.mcapi.url system property. It first lists active feeds filtered by a
 * module value. Only when at least one such feed exists does it read the avatar statistics and map
 * their okPercentage to OK, WARNING or CRITICAL. Non-200 statuses, JSON errors and any other
 * exception end in CRITICAL, while an empty feed list ends in OK. Each call builds a fresh client
 * and closes it in the finally block.
 */
package com.fenrerex.mediacentric.servicesagent.core.routines;

import com.fenrerex.mediacentric.servicesagent.avatars.AvatarsHealthEnum;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtAvatarHealth extends AbstractRoutine {

	/**
	 * Resolved once when the class loads, so changing the property afterwards has no effect on
	 * these URLs.
	 */
	private static final String MCAPI_WS_URL = System.getProperty("servicesagent.mcapi.url", "http://localhost:9080/osint");
	private static final String FEED_WS_URL 		 = MCAPI_WS_URL + "/feeds";
	private static final String AVATARS_WS_URL 		 = MCAPI_WS_URL + "/avatars/globalstatistics";
	
    private static final transient Logger LOGGER = LoggerFactory
            .getLogger(RtAvatarHealth.class);

    ///////////////////////////////////////////////////////
    // Public method declarations
    ///////////////////////////////////////////////////////

    @Override
    public Object execute() {

    	LOGGER.debug("In avatarsHealth");
    	
    	boolean isKo = false;

    	ClientConfig configuration = new ClientConfig();
        configuration.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
        configuration.connectorProvider(new ApacheConnectorProvider());

        Client client = new JerseyClientBuilder().withConfig(configuration)
				.hostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		
        // Timeouts are in milliseconds: 5 s to connect and 10 s to read, bounding each of the two
        // GET calls.
        client.property(ClientProperties.CONNECT_TIMEOUT, 5000);
        client.property(ClientProperties.READ_TIMEOUT, 10000);

        WebTarget targetFeeds = client.target(FEED_WS_URL).path("");
        targetFeeds = targetFeeds.queryParam("active",    "true");	
        targetFeeds = targetFeeds.queryParam("module",    "FACEBOOK_BY_SCRAPING");	
        
	    Response responseFeeds = null;
	    
	    try {
	    	responseFeeds = targetFeeds.request(MediaType.APPLICATION_JSON).get();

	        // Both requests are sent before either status is checked, so an unreachable avatars
	        // endpoint fails the check even when the feeds call succeeded.
	        WebTarget targetAvatars = client.target(AVATARS_WS_URL).path("");
	    	
	        targetAvatars = targetAvatars.queryParam("mc_tech_health", 					true);
	        targetAvatars = targetAvatars.queryParam("mc_tech_agregated_statistics", 	false);
	        targetAvatars = targetAvatars.queryParam("mc_tech_global_stats", 			false);
	        
		    Response responseAvatars = null;
		    responseAvatars = targetAvatars.request(MediaType.APPLICATION_JSON).get();
		    
		    
			// A status other than 200 on either response marks the run as KO, which becomes
			// CRITICAL after the finally block.
			if (   (responseFeeds.getStatus() != 200) || (responseAvatars.getStatus() != 200)) {
				isKo = true;
	    		LOGGER.debug("failed to reach core services");
			} 
			else {

				String feedsInfoAsString = responseFeeds.readEntity(String.class);

				JSONObject feedsInfo = new JSONObject(feedsInfoAsString);
				
				// A body without a "feeds" array throws JSONException, which the handler below
				// turns into KO.
				JSONArray feeds = feedsInfo.getJSONArray("feeds");
				
				// With no matching active feeds, avatar health is not evaluated and control falls
				// through to the final OK.
				if (feeds.length() == 0) {
		    		LOGGER.debug("the are no active facebook feeds");
				} 
				else {
					
		    		LOGGER.debug("there is at least one active facebook feed");
		    		
					String avatarsHealthAsString = responseAvatars.readEntity(String.class);

					JSONObject avatarsInfo = new JSONObject(avatarsHealthAsString);
					
					int okPercentage = (int) avatarsInfo.get("okPercentage");
					
		    		LOGGER.debug("ok percentage for avatars : {}", okPercentage);
		    		
					// 50 or more gives OK, exactly 0 gives CRITICAL, and any other value below 50
					// gives WARNING; for example, 75 is OK and 20 is WARNING.
					if (okPercentage >= 50){
						return AvatarsHealthEnum.OK.toInt();
					} else {
						if (okPercentage == 0){
							return AvatarsHealthEnum.CRITICAL.toInt();
						} else {
							return AvatarsHealthEnum.WARNING.toInt();
						}
					}
					
				}
		    		
			}

		} catch (JSONException jse) {

			LOGGER.error("Error while parsing JSON answer");
			
			isKo = true;
			
		} catch (Exception e) {

			LOGGER.error(
					"Exception caught while checking avatar(s) health, msg = {}",
					e.getMessage());
			
			isKo = true;

		} finally {
			// Runs on every path, including the early returns inside the try block.
			client.close();
		}
			
		if (isKo) {
			return AvatarsHealthEnum.CRITICAL.toInt();
		}
		
		return AvatarsHealthEnum.OK.toInt();
		
    }

    @Override
    public boolean needCriticalNotification(int configurationCriticalInterval) {
        return false;
    }

    @Override
    public void ackCriticalError() {
        // empty
    }

}
