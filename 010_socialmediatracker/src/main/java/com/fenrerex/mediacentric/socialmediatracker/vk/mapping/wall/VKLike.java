/*
 * Like data of a post: a count and three Boolean flags. The boxed types stay null when the JSON
 * omits a key, so callers must check them before unboxing.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

public class VKLike {
	private Integer count;
	private Boolean user_like;
	private Boolean can_like;
	private Boolean can_publish;

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
	
	public Boolean getUser_like() {
		return user_like;
	}

	
	public void setUser_like(Boolean user_like) {
		this.user_like = user_like;
	}

	public Boolean getCan_like() {
		return can_like;
	}

	public void setCan_like(Boolean can_like) {
		this.can_like = can_like;
	}

	public Boolean getCan_publish() {
		return can_publish;
	}

	public void setCan_publish(Boolean can_publish) {
		this.can_publish = can_publish;
	}
}
