/*
 * Wall payload: a list of the same VKItem type the newsfeed uses, null when there is no items key.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed.VKItem;

import java.util.List;

public class VKWallResponse {
	private List<VKItem> items;

	public List<VKItem> getItems() {
		return items;
	}

	public void setItems(List<VKItem> items) {
		this.items = items;
	}
}
