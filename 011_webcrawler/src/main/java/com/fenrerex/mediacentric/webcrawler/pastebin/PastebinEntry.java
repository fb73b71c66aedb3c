package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Jackson binding for one entry of the pastebin "since" API; keys the crawler does not use are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PastebinEntry implements Serializable {

	private static final long serialVersionUID = -1L;

	private String uid;
	private String url;
	private String title;
	private String syntax_name;
	/** Collection date, in one of the client crawler date formats. */
	private String created_at;
	/** Publication date, W3C format. */
	private String posted_date_str;
	private String raw_content;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSyntax_name() {
		return syntax_name;
	}

	public void setSyntax_name(String syntax_name) {
		this.syntax_name = syntax_name;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getPosted_date_str() {
		return posted_date_str;
	}

	public void setPosted_date_str(String posted_date_str) {
		this.posted_date_str = posted_date_str;
	}

	public String getRaw_content() {
		return raw_content;
	}

	public void setRaw_content(String raw_content) {
		this.raw_content = raw_content;
	}
}
