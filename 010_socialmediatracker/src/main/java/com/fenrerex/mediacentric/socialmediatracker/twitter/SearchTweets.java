/*
 * Runs a paged Twitter search for one feed query. The constructor reads the url field from the
 * query's JSON metadata. It then builds either a geocode search, for the geolocation category, or
 * a text search from the feed's query string. Each requestNext call sends the current query,
 * replaces it with the result's next-page query and records through setHasNext whether more pages
 * remain.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.GeoLocation;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchTweets extends Requester {

	private Query query;
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchTweets.class);

	public SearchTweets(Twitter twitter, FeedQuery fq, String feedCategory) {
		super(twitter);
		ObjectMapper mapper = new ObjectMapper();
		String url = "";

		try {
			JsonNode metadata = mapper.readTree(fq.getMetadata());
			// path() returns a missing node rather than null, so a metadata object without url
			// gives an empty string.
			url = metadata.path("url").asText();
		} catch (IOException e) {
			LOGGER.error("Error reading metadata : {}", e.getMessage());
			LOGGER.debug("->", e);

		}

		query = new Query();

		// The category is lowercased first, so "GeoLocation" also matches; every other category
		// becomes a plain text query.
		String s = feedCategory.toLowerCase();
		// geolocation feeds store "latitude:longitude:radius" in the url metadata
		if ("geolocation".equals(s)) {
			// Searches around latitude:longitude with a fixed 0.5 km radius. If the metadata could
			// not be read, url is empty and parseDouble throws.
			query.setGeoCode(new GeoLocation(Double.parseDouble(StringUtils.substringBefore(url, ":")), Double.parseDouble(StringUtils
					.substringBefore(StringUtils.substringAfter(url, ":"), ":"))), 0.5, Query.KILOMETERS);
		} else {
			query.setQuery(fq.getQuery());
		}

	}

	@Override
	public List<Status> requestNext() throws MediaCentricException {
		QueryResult results = null;

		try {
			LOGGER.debug("Sending rest twitter query : {} ", query);
			// Uses the query built by the constructor or, after the first call, the next-page
			// query taken from the previous result.
			results = twitter.search(query);
		} catch (TwitterException ex) {
			LOGGER.error("Twitter API seems to be offline (https://dev.twitter.com/status).", ex);
			// Only a 413 reply becomes an exception. Other Twitter errors are logged, and the call
			// returns an empty list with query and hasNext unchanged.
			if (413 == ex.getStatusCode()) {
				/*
				 * Twitter replies a 413 "Entity too large".
				 */
				throw new MediaCentricException("Too many items specified");
			}

		}
		if (results != null) {
			// Moves to the next page for the following call; hasNext mirrors whether Twitter
			// reported one.
			query = results.nextQuery();
			setHasNext(results.hasNext());
			return results.getTweets();
		}
		return Collections.emptyList();

	}

}
