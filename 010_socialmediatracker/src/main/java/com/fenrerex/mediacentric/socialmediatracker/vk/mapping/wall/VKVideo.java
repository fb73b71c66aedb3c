package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * Video attachment: its texts and preview images.
 */
@Getter
@Setter
public class VKVideo {
	private String title;
	private String description;
	private String photo_320;
	private String photo_800;
}
