package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user;

import lombok.Getter;
import lombok.Setter;

/**
 * City block of a VK profile or group ({"id":1,"title":"Moscow"}).
 */
@Getter
@Setter
public class VKCity {
	private Integer id;
	private String title;
}
