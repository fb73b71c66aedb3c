package com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group;

import lombok.Getter;
import lombok.Setter;

/**
 * One discussion topic of a group board (board.getTopics).
 */
@Getter
@Setter
public class VKTopic {
	private Long id;
	private String title;
}
