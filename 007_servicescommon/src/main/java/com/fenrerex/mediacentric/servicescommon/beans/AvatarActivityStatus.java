/*
 * Lifecycle states an AvatarActivityReport can record for its activity.
 */
package com.fenrerex.mediacentric.servicescommon.beans;

public enum AvatarActivityStatus {
    TODO,
    DONE,
    ERROR
}
