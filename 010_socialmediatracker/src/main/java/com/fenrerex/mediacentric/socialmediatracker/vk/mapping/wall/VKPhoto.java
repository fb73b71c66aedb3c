package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * Photo attachment: the 604 px image, or src where the API gives only that.
 */
@Getter
@Setter
public class VKPhoto {
	private String photo_604;
	private String src;
}
