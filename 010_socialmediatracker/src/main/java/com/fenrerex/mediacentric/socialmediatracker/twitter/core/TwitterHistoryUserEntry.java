/*
 * Holds four string fields of a user record (screen name, full name, avatar URL and uid), each
 * starting as an empty string rather than null, with plain getters and setters that accept any
 * value unchecked.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

public class TwitterHistoryUserEntry {
	
     private String screen_name = "";
	 
	 public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	private String full_name = "";

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	
	private String avatar_url = "";

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}
	
	private String uid = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
