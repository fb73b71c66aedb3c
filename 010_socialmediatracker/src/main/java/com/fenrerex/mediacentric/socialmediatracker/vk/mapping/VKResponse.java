package com.fenrerex.mediacentric.socialmediatracker.vk.mapping;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the "response" object of a VK list method ({"response":{"count":n,"items":[...]}}).
 * VKMapper unwraps the root "response" before binding, so the root name must stay "response".
 * @param <T> type of the listed items
 */
@JsonRootName("response")
public class VKResponse<T> {

	private Integer count;
	@JsonProperty("items")
	private List<T> item = new ArrayList<>();

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public List<T> getItem() {
		return item;
	}

	public void setItem(List<T> item) {
		this.item = item;
	}
}
