/*
 * Kinds of action an AvatarActivityReport can describe.
 */
package com.fenrerex.mediacentric.servicescommon.beans;

public enum AvatarActivityType {
    POST_TEXT_ON_WALL,
    POST_IMAGE_ON_WALL,
    LIKE,
    COMMENT;
}
