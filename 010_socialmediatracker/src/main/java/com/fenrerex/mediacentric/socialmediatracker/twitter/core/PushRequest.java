package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Crawl push request; a search url is turned into query and target instead of being stored as url.
 */
public class PushRequest extends AbstractRequest {

	// setters

	public void setUrl(String url) {
		// A url containing "/search/" is never stored as url; if the pattern does not match,
		// nothing is stored at all.
		if (StringUtils.contains(url, "/search/")) {
			this.setQueryFromUrl(url);
		} else {
			this.put("url", url);
		}
	}

	public void setFeedId(Integer feed_id) {
		this.put("feed_id", feed_id);
	}

	public void setCrawlOptions(Map<String, Object> crawl_options) {
		this.put("crawl_options", crawl_options);
	}

	// getters

	/**
	 *
	 * @return url
	 */
	public String getUrl() {
		// On a search request the url was never set, so this returns "".
		return this.get("url").toString();
	}

	/**
	 *
	 * @return feed_id
	 */
	public Integer getFeedId() {
		return (Integer) this.get("feed_id");
	}

	public Map<String, Object> getCrawlOptions() {
		// Unset crawl options come back from get as "", and the cast to Map throws
		// ClassCastException.
		return (Map) this.get("crawl_options");
	}

	public void setLevel(Integer level) {
		this.put("level", level);
	}

	public Integer getLevel() {
		return (Integer) this.get("level");
	}

	/**
	 * For search task
	 *
	 * @param query
	 */
	public void setQuery(String query) {
		this.put("query", query);
	}

	/**
	 * For search task
	 *
	 * @return
	 */
	public String getQuery() {
		// An unset query reads as "".
		return (String) this.get("query");
	}

	/**
	 * For search task
	 *
	 * @param target
	 */
	public void setTarget(String target) {
		this.put("target", target);
	}

	/**
	 * For search task
	 *
	 * @return
	 */
	public String getTarget() {
		String res = (String) this.get("target");
		// get() returns an empty string for a missing key
		if (StringUtils.isEmpty(res)) {
			res = "posts";
		}
		return res;
	}

	// Utils

	private void setQueryFromUrl(String urlStr) {
		// We'll assume it's containing valid search query elements
		final Pattern p = Pattern.compile("^.*/search/([^/?]+)[/?]+q=([^&]+)");
		final Matcher m = p.matcher(urlStr);
		// Group 1 is the segment after /search/, group 2 the q value up to '&';
		// ".../search/posts/?q=foo+bar&x=1" gives target "posts" and query "foo bar". Only '+' is
		// decoded; percent escapes stay as they are.
		if (m.find()) {
			this.setQuery(m.group(2).replaceAll("\\+", " "));
			this.setTarget(m.group(1));
		}
	}
}
