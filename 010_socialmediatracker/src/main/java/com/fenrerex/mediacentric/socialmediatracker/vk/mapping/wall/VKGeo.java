package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * Geo block of a post: coordinates as "latitude longitude", and the place when one is named.
 */
@Getter
@Setter
public class VKGeo {
	private String type;
	private String coordinates;
	private VKPlace place;
}
