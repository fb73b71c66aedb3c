package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Binds a VK wall post. The date is kept as received, in unix seconds.
 */
@Getter
@Setter
public class VKPost {
	private Long id;
	private String date;
	private String text;
	private List<VKAttachment> attachments;
	private VKGeo geo;
	private VKLike likes;
	private VKRepost reposts;
}
