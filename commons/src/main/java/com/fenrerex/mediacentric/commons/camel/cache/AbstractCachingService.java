/*
 * Subclasses supply constructKey, and checkCache and addToCache share one concurrent map from each
 * key to the time it was added. An entry counts as present only while it is younger than the time
 * to live. Null or empty keys are never stored or found.
 */
package com.fenrerex.mediacentric.commons.camel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;

/**
 * In-memory cache of message keys, each kept for a time to live (24 hours unless set).
 */
public abstract class AbstractCachingService implements ICachingService {

    private final Map<String, Long> entries = new ConcurrentHashMap<>();
    private long timeToLiveMs = 24L * 3600 * 1000;

    public void setTimeToLiveMs(long timeToLiveMs) {
        this.timeToLiveMs = timeToLiveMs;
    }

    @Override
    public boolean checkCache(ReadOnlyMessageWrapper message) {
        String key = constructKey(message);
        if (key == null || key.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Expired entries are dropped only here, on each check; with the default of 86,400,000 ms,
        // a key added at time t is gone at the first check after t plus one day.
        entries.values().removeIf(added -> now - added > timeToLiveMs);
        return entries.containsKey(key);
    }

    @Override
    public void addToCache(ReadOnlyMessageWrapper message) {
        String key = constructKey(message);
        if (key != null && !key.isEmpty()) {
            entries.put(key, System.currentTimeMillis());
        }
    }
}
