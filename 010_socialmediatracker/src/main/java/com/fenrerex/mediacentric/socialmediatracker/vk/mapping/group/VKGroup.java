package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group;

import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKCity;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKContact;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKCountry;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall.VKPlace;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Binds a VK group (community). Field names mirror the JSON keys. City and country are read as
 * VK objects and handed out as their titles.
 */
@Getter
@Setter
public class VKGroup {
	private Long id;
	private String name;
	private String screen_name;
	private String photo_200;
	private String activity;
	@Getter(lombok.AccessLevel.NONE)
	private VKCity city;
	@Getter(lombok.AccessLevel.NONE)
	private VKCountry country;
	private List<VKContact> contacts;
	private String description;
	private Integer is_admin;
	private Integer is_closed;
	private Integer members_count;
	private VKPlace place;
	private Long start_date;
	private String status;
	private String type;
	private String wiki_page;

	public String getCity() {
		return city == null ? null : city.getTitle();
	}

	public String getCountry() {
		return country == null ? null : country.getTitle();
	}

	/**
	 * Two bindings of the same group are equal, so VKSearch can rank a group found by several
	 * search terms.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof VKGroup && id != null && id.equals(((VKGroup) o).id));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
