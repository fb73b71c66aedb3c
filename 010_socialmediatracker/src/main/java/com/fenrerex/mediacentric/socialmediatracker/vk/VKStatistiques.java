package com.fenrerex.mediacentric.socialmediatracker.vk;

import lombok.Getter;
import lombok.Setter;

/**
 * Last collection time of a VK element, kept in the Mongo collection "VKTimestamp". The id maps
 * to the document _id, so saving a record read back replaces it instead of adding a copy.
 */
@Getter
@Setter
public class VKStatistiques {

    private String id;
    private String uid;
    /** Milliseconds since the epoch, 0 when the element was never collected. */
    private long date;
}
