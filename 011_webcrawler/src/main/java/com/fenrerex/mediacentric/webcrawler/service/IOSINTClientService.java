package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.http.StatusLine;

/**
 * This interface describes the main methods to ensure the feed processing.
 */
public interface IOSINTClientService {
	/**
	 * Configuration property name. Interface fields are implicitly public static final, so
	 * implementers and callers read it as IOSINTClientService.OSINT_ACTIVATE. The search and
	 * comment methods return the HTTP StatusLine of the request they send. The info methods return
	 * the parsed JSON for one user, playlist or video, fetched through the named proxy.
	 */
	final static String OSINT_ACTIVATE = "osint.activate";

	/**
	 * This method returns the core db default date when there is no backup date specified
	 * @param feed
	 * @return
	 */
	Date getCreatedAfter(Feed feed);

	/**
	 * 
	 * @param queryType
	 * @param request
	 * @return
	 */
	String checkRequest(String queryType, String request);

	/**
	 * Sends a search query request
	 * @param feed
	 */
	StatusLine searchQuery(Feed feed);

	/**
	 * Sends a search user request for a feed
	 * @param feed
	 */
	StatusLine searchUser(Feed feed);

	/**
	 * Sends a search channel request for a feed
	 * @param feed
	 */
	StatusLine searchChannel(Feed feed);

	/**
	 * @param feed
	 */
	StatusLine searchPlaylist(Feed feed);

	/**
	 * This method sends a comments request for a video id and a feed
	 * 
	 * @param broadcaster
	 *            , the source id for this video (this is the id of the query feed)
	 * @param feed
	 *            , the feed to use to create the comments request
	 * @param videoId
	 *            , the video whose comments are requested
	 * @param afterDate
	 *            , the minimun date to get/collect
	 * @return a StatusLine, this status line is the one from YouTube
	 */
	StatusLine getVideoComments(String broadcaster, Feed feed, String videoId, Date afterDate);

	/**
	 * This method checks in the cores db if a video id exists as an article
	 * 
	 * @param feed
	 * @param id
	 * @return StatusLine
	 */
	StatusLine checkVideoExistence(Feed feed, String id);

	/**
	 * Get user information from his userId
	 * @param broadcaster
	 * @param id
	 */
	JsonNode getUserInfo(String broadcaster, String id);

	/**
	 * Get playlist information from its id
	 * @param broadcaster
	 * @param id
	 */
	JsonNode getPlaylistInfo(String broadcaster, String id);

	/**
	 * Get a Video from its id
	 * @param broadcaster
	 * @param id
	 */
	JsonNode getVideoInfo(String broadcaster, String id);
}
