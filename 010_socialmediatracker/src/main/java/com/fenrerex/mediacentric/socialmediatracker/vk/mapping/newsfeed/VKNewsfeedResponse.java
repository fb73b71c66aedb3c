/*
 * Mapping of a newsfeed payload: lists of items, user profiles and groups, plus new_offset and
 * new_from. Each field is null when its key is absent from the JSON.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed;

import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;

import java.util.List;

public class VKNewsfeedResponse {
	 
	private List<VKItem> items;
	private List<VKUser> profiles;
	private List<VKGroup> groups;
	/**
	 * Both values are kept as Strings and handed back unchanged by their getters.
	 */
	private String new_offset;
	private String new_from;

	public List<VKItem> getItems() {
		return items;
	}
	public List<VKUser> getProfiles() {
		return profiles;
	}
	public List<VKGroup> getGroups() {
		return groups;
	}
	public String getNew_offset() {
		return new_offset;
	}
	public String getNew_from() {
		return new_from;
	}

	public void setItems(List<VKItem> items) {
		this.items = items;
	}

	public void setProfiles(List<VKUser> profiles) {
		this.profiles = profiles;
	}

	public void setGroups(List<VKGroup> groups) {
		this.groups = groups;
	}

	public void setNew_offset(String new_offset) {
		this.new_offset = new_offset;
	}

	public void setNew_from(String new_from) {
		this.new_from = new_from;
	}

	/**
	 * Leaves out the profiles and groups lists to keep log lines short.
	 */
	@Override
	public String toString() {
		return "VKNewsfeedResponse{" +
				"items=" + items +
				", new_offset=" + new_offset +
				", new_from=" + new_from +
				'}';
	}
}
