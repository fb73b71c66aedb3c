package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.wall;

import lombok.Getter;
import lombok.Setter;

/**
 * A place of a post or of a group. A position VK leaves out reads as 0.
 */
@Getter
@Setter
public class VKPlace {
	private String title;
	private double latitude;
	private double longitude;
	private String country;
	private String city;
}
