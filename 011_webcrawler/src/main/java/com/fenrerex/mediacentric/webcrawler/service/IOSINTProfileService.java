package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.MediacentricModule;

import org.apache.http.StatusLine;

/**
 * 
 * This interface describes the behavior of for all profiles required by the OSINT client.
 *
 */
public interface IOSINTProfileService {
	/**
	 * These are String.format templates filled with a source or proxy name. For example,
	 * OSINT_PROFILE_SOURCE with "youtube" gives "osint.profile.youtube.source". For the proxy key,
	 * the name goes last.
	 */
	final static String OSINT_PROFILE_PROXY = "osint.profile.proxy.%s";// use to reference a proxy profile
	final static String OSINT_PROFILE_SOURCE = "osint.profile.%s.source";// use to reference a source profile
	final static String OSINT_PROFILE_RESPONSE = "osint.profile.%s.response";// use to reference a response profile
	/**
	 * The comments variants insert ".comments" after the source name. For example, "dailymotion"
	 * gives "osint.profile.dailymotion.comments.source".
	 */
	final static String OSINT_PROFILE_COMMENTS_SOURCE = "osint.profile.%s.comments.source";// use to reference a source
																							// comments profile
	final static String OSINT_PROFILE_COMMENTS_RESPONSE = "osint.profile.%s.comments.response";// use to reference a
																								// response comments
																								// profile

	/**
	 * Create the source profile for a profile found in the configuration
	 * @param source, e.g. youtube for osint.profile.youtube.source
	 */
	StatusLine createYoutubeSourceProfile(String source);

	/**
	 * Create the response profile for a profile found in the configuration
	 * @param source, e.g. youtube for osint.profile.youtube.response
	 */
	StatusLine createYoutubeResponseProfile(String source);

	/**
	 * Create the comment source profile for a profile found in the configuration
	 * @param source, e.g. youtube for osint.profile.youtube.comments.source
	 */
	StatusLine creatYoutubeCommentsSourceProfile(String source);

	/**
	 * Create the comment response profile for a profile found in the configuration
	 * @param source, e.g. youtube for osint.profile.youtube.comments.response
	 */
	StatusLine creatYoutubeCommentsReponseProfile(String source);

	/**
	 * Create the comment source profile for a profile found in the configuration
	 * @param source, e.g. dailymotion for osint.profile.dailymotion.comments.source
	 */
	StatusLine createaDailymotionCommentsSourceProfile(String source);

	/**
	 * Create the comment response profile for a profile found in the configuration
	 * @param source, e.g. dailymotion for osint.profile.dailymotion.comments.response
	 */
	StatusLine createDailymotionCommentsResponseProfile(String source);

	/**
	 * Create the source profile for a profile found in the configuration
	 * @param source, e.g. dailymotion for osint.profile.dailymotion.source
	 */
	StatusLine createDailymotionSourceProfile(String source);

	/**
	 * Create the response profile for a profile found in the configuration
	 * @param source, e.g. dailymotion for osint.profile.dailymotion.response
	 */
	StatusLine createDailymotionResponseProfile(String source);

	StatusLine createProxyProfile(String source, MediacentricModule module);

	boolean initProfileFor(String source, MediacentricModule module);

	String getURIParameter(String site, String key, String api, String param);

	String getProfileName(String feedName, String prefix);

	boolean isProxifiedProfile(String profile);
}
