package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * One attachment of a post; type names the block that is filled ("photo", "video", "link"...).
 */
@Getter
@Setter
public class VKAttachment {
	private String type;
	private VKPhoto photo;
	private VKVideo video;
	private VKLink link;
}
