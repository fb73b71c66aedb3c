/*
 * Repost data of a post: a count and a flag, both boxed and so null when the JSON omits them.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

public class VKRepost {
	private Integer count;
	private Boolean user_reposted;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Boolean getUser_reposted() {
		return user_reposted;
	}

	public void setUser_reposted(Boolean user_reposted) {
		this.user_reposted = user_reposted;
	}
}
