package com.elratec.dangdutorgenmp3offline;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name, whether it is kept on disk, its
 * download status and the bytes loaded so far.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int loadedBytes;

    /**
     * A new item for a uri the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
