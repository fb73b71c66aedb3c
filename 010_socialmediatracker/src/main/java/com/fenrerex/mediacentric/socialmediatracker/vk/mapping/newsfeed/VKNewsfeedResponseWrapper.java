/*
 * Holds the newsfeed payload in a single response field, matching a body whose content sits under
 * a "response" key.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed;

public class VKNewsfeedResponseWrapper {

	private VKNewsfeedResponse response;

	public VKNewsfeedResponse getResponse() {
		return response;
	}

	public void setResponse(VKNewsfeedResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "VKNewsfeedResponseWrapper{" +
				"response=" + response +
				'}';
	}
}
