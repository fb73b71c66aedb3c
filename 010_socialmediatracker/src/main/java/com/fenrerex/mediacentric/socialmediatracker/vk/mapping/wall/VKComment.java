package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * Binds a comment of a wall post or of a board topic. The date is in unix seconds.
 */
@Getter
@Setter
public class VKComment {
	private Long id;
	private String from_id;
	private String date;
	private String text;
}
