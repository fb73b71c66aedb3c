package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the "contacts" list of a VK group.
 */
@Getter
@Setter
public class VKContact {
	private Long user_id;
	private String desc;
	private String phone;
	private String email;

	/**
	 * The present parts joined by spaces, e.g. "Press office +7 495 0000 press@example.org id42".
	 */
	@Override
	public String toString() {
		return Stream.of(desc, phone, email, user_id == null ? null : "id" + user_id)
				.filter(s -> Objects.nonNull(s) && !s.isEmpty()).collect(Collectors.joining(" "));
	}
}
