/*
 * Binds a link attachment of a VK post to its URL and title.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * Link attachment.
 */
@Getter
@Setter
public class VKLink {
	private String url;
	private String title;
}
