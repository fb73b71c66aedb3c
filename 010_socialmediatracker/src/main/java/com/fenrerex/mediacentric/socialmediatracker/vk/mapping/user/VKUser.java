package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Binds a VK profile. Field names mirror the JSON keys, hence the underscores. Values that are
 * only copied into the profile details are kept as received; occupation is an object.
 */
@Getter
@Setter
public class VKUser {
	private Long id;
	private String first_name;
	private String last_name;
	private String screen_name;
	private String nickname;
	private String about;
	private VKCity city;
	private VKCountry country;
	private Boolean verified;
	private Integer sex;
	private String site;
	private Integer followers_count;
	private String activities;
	private String bdate;
	private Integer blacklisted;
	private String books;
	private Integer can_post;
	private Integer can_see_all_posts;
	private Integer can_see_audio;
	private Integer can_write_private_message;
	private Integer common_count;
	private String domain;
	private String games;
	private Integer has_mobile;
	private String home_town;
	private String interests;
	private String lists;
	private String movies;
	private String music;
	private Object occupation;
	private Integer online;
	private String photo_50;
	private String photo_100;
	private String photo_200;
	private String photo_200_orig;
	private String photo_400_orig;
	private String photo_max;
	private String photo_max_orig;
	private String quotes;
	private Integer relation;
	private String status;
	private Double timezone;
	private String tv;
	private Integer wall_comments;

	/**
	 * Two bindings of the same profile are equal, so VKSearch can rank a profile found by
	 * several search terms.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof VKUser && id != null && id.equals(((VKUser) o).id));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
