package com.fenrerex.mediacentric.commons.camel.cache;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;

/**
 * Remembers the messages already processed, by a key built from each message.
 */
public interface ICachingService {

    /** The key of the message ("" when it has none: such messages are never cached). */
    String constructKey(ReadOnlyMessageWrapper message);

    /** Whether a message with the same key was added and has not expired. */
    boolean checkCache(ReadOnlyMessageWrapper message);

    void addToCache(ReadOnlyMessageWrapper message);
}
