/*
 * Holds the wall payload in a single response field, as the newsfeed wrapper does.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

public class VKWallResponseWrapper {

	private VKWallResponse response;

	public VKWallResponse getResponse() {
		return response;
	}

	public void setResponse(VKWallResponse response) {
		this.response = response;
	}
}
