package com.fenrerex.mediacentric.socialmediatracker.vk.mapping;

/**
 * One entry of the "request_params" list of a VK error: a parameter of the failed request.
 */
public class VKRequestParams {
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
