package com.fenrerex.mediacentric.socialmediatracker.ws.rest;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.apicheck.AbstractApiCheckProcessor;
import com.fenrerex.mediacentric.commons.rest.apicheck.ApiCheckResultItem;
import com.fenrerex.mediacentric.commons.spring.utils.ApplicationContextUtils;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool.MultiTwitterConfigurationFactory;
import com.fenrerex.mediacentric.socialmediatracker.vk.VKService;
import com.fenrerex.mediacentric.socialmediatracker.vk.VkKeys;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import twitter4j.Query;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;

/**
 * Builds the API key status report: one result item for Twitter, then one for VK. Codes are 0=ok,
 * 1=warn, 2=error.
 */
public class CheckAPIKeysProcessor extends AbstractApiCheckProcessor {

	/**
	 * 10 days = 864,000,000 ms. The product is computed in int and fits, but factors whose product
	 * passes Integer.MAX_VALUE (about 24.8 days) would overflow before widening to long.
	 */
	private static final long EXPIRATION_THRESHOLD_WARNING_MS = 10 * 24 * 3600 * 1000; // 10
																						// days
	private static final long EXPIRATION_THRESHOLD_ERROR_MS = 72 * 3600 * 1000;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CheckAPIKeysProcessor.class);

	@Autowired
	public static DataManager dataManager;

	/**
	 * Method to check Twitter/VK APIs keys status.
	 * 
	 * @return List ApiCheckResultItem
	 *         <twitter,checkAllTwitterKeysCode>,<VK,checkVK_Code>
	 */
	public List<ApiCheckResultItem> checkApiKeys() {

		ApplicationContext appCtx = ApplicationContextUtils
				.getApplicationContext();
		// The static field is set here on every call. checkVKToken is static and reads it, so it
		// depends on this assignment having run first.
		dataManager = (DataManager) appCtx.getBean("dataManager");
		// result creation
		List<ApiCheckResultItem> checkResult = new LinkedList<ApiCheckResultItem>();

		// twitter control
		ApiCheckResultItem twitterResult = checkAllTwitterKeys();
		checkResult.add(twitterResult);

		ApiCheckResultItem VKResult = checkVKToken();
		checkResult.add(VKResult);

		return checkResult;

	}

	// ---------------------------------------------------------
	// Twitter check
	// ---------------------------------------------------------

	/**
	 * Method to check all Twitter APIs.
	 * 
	 * @return ApiCheckResultItem containing all twitter keys detailled
	 *         controls.
	 */
	private ApiCheckResultItem checkAllTwitterKeys() {

		ApiCheckResultItem twitterResult = new ApiCheckResultItem("twitter");

		// simple config
		try {
			TwitterConfiguration twitterConfiguration = new TwitterConfiguration(
					dataManager);
			String apiKey = twitterConfiguration
					.getConfiguration().getOAuthConsumerKey();
			twitterResult.add(apiKey, checkTwitterKey(twitterConfiguration
					.getConfiguration()), "-");

		} catch (MediaCentricException e) {
			LOGGER.error(
					"API check for Twitter encountered an exception: unable to load config file : message = {}",
					e.getMessage());
			twitterResult.add("", getFinalStatus(2, -1), "-");
			LOGGER.trace("MediaCentricException caught", e);
		}

		// multi config
		try {
			MultiTwitterConfigurationFactory multiFactory = new MultiTwitterConfigurationFactory(
					dataManager);
			List<Configuration> configList = multiFactory.getConfigs();
			for (Configuration conf : configList) {
				// Configurations with an empty consumer key are left out of the report.
				if (!conf.getOAuthConsumerKey().isEmpty()) {
					twitterResult.add(conf.getOAuthConsumerKey(),
							checkTwitterKey(conf), "-");
				}
			}
		} catch (MediaCentricException e) {
			LOGGER.info(
					"API check for Twitter encountered an exception: unable to load multi config file : message = {}",
					e.getMessage());
			LOGGER.trace("MediaCentricException caught", e);
		}

		return twitterResult;
	}

	/**
	 * Method to check Twitter Key by sending the test search query
	 * "testAPI".
	 * 
	 * @param conf
	 *            key configuration
	 * @return 0=ok;1=warn;2=error
	 */
	private static int checkTwitterKey(Configuration conf) {
		int finalcode;
		try {
			Twitter twitter = new TwitterFactory(conf).getInstance();
			Query twitterQuery = new Query();
			twitterQuery.setQuery("testAPI");
			twitter.search(twitterQuery);
			// Any search that returns without an exception counts as ok, whatever it finds.
			finalcode = 0;
		} catch (TwitterException e) {
			LOGGER.warn(
					"API check for Twitter encountered a Twitter exception : message = {}",
					e.getMessage());
			LOGGER.trace("TwitterException caught", e);
			finalcode = getFinalStatus(2, -1);
		}
		return finalcode;
	}

	// ---------------------------------------------------------
	// VK check
	// ---------------------------------------------------------

	/**
	 * Method to check the VK access token by running a profile search.
	 * 
	 * @return ApiCheckResultItem : VK constraints results
	 */
	private static ApiCheckResultItem checkVKToken() {
		ApiCheckResultItem vkResult = new ApiCheckResultItem("VK");

		// Create VK service
		int status = 2;
		VKService vkService = new VKService(dataManager, null);

		try {
			// An empty search term is used only to exercise the token.
			vkService.searchVKProfile("");
			status = 0;
		} catch (MediaCentricException e) {
			LOGGER.warn(
					"API check for VK encountered an exception : message = {}",
					e.getMessage());
			LOGGER.trace("MediaCentricException caught", e);
		}

		// the key name is only reported when an access token is set
		String vkAccessTokenString = "";
		// Null and empty tokens are treated alike, and the entry is then reported under an empty
		// name.
		if (vkService.getoAuthToken() != null && !vkService.getoAuthToken().isEmpty()) {
			vkAccessTokenString = VkKeys.ACCESS_TOKEN;
		}

		int finalcode = getFinalStatus(status, -1);
		vkResult.add(vkAccessTokenString, finalcode, "-");

		return vkResult;
	}

	/**
	 * Method to check expiration date status. Relies on current time and expiry
	 * thresholds values.
	 * 
	 * @param expirationDateMS
	 *            date expiration in milliseconds unix time
	 * @return status of the expiry date: 0=ok;1=warn;2=error
	 */
	private static int checkExpirationDate(long expirationDateMS) {
		long currentTimeMS = System.currentTimeMillis();
		long diff = expirationDateMS - currentTimeMS;
		LOGGER.debug("checkExpirationDate : expirationDate("
				+ expirationDateMS + ") - current(" + currentTimeMS
				+ ") - diff(" + diff + ")");
		// The error threshold is tested first because it is the smaller one. In the other order,
		// anything within 10 days would come out as a warning. For example, 2 days left gives 2, 5
		// days gives 1, and 11 days gives 0. An expiry already in the past has a negative diff and
		// gives 2.
		if (diff <= EXPIRATION_THRESHOLD_ERROR_MS) {
			return 2;
		} else if (diff <= EXPIRATION_THRESHOLD_WARNING_MS) {
			return 1;
		}
		return 0;
	}

}
