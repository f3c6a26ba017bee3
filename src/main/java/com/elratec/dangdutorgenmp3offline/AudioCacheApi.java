package com.elratec.dangdutorgenmp3offline;

import android.app.PendingIntent;

/**
 * What a bound client of {@link AudioCacheService} asks of the download cache.
 */
public interface AudioCacheApi {
    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean isCached(String uri);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCachePath(String uri);

    String getCacheFileName(String uri);

    String getCacheDirectory();

    void setProgressState(String key, int loadedBytes, CacheItem.Status state);
}
