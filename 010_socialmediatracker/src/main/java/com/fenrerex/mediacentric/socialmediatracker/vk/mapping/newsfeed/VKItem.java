/*
 * Adds from_id, owner_id and post_id to the wall post mapping, each kept as a String named after
 * its JSON key. toString prints only these three fields and none of the inherited ones.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.newsfeed;

import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKPost;

public class VKItem extends VKPost {
	 
	private String from_id;
	private String owner_id;
	private String post_id;
	
	
	public String getOwner_id() {
		return owner_id;
	}
	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
	}
	
	public String getFrom_id() {
		return from_id;
	}
	public void setFrom_id(String from_id) {
		this.from_id = from_id;
	}
	public String getPost_id() {
		return post_id;
	}
	public void setPost_id(String post_id) {
		this.post_id = post_id;
	}
	
	@Override
	public String toString() {
		return "VKItem{" +
				"from_id=" + from_id +
				", owner_id=" + owner_id +
				", post_id=" + post_id +
				'}';
	}
}
