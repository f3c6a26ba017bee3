package com.elratec.dangdutorgenmp3offline;

/**
 * Told of every status change of an {@link AudioCacheMap} entry.
 */
public interface StatusListener {
    void setState(String key, CacheItem.Status state);
}
