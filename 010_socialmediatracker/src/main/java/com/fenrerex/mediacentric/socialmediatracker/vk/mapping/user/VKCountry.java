package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user;

import lombok.Getter;
import lombok.Setter;

/**
 * Country block of a VK profile or group ({"id":1,"title":"Russia"}).
 */
@Getter
@Setter
public class VKCountry {
	private Integer id;
	private String title;
}
