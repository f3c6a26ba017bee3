package com.elratec.dangdutorgenmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that was stamped with a map file other than the current one: SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED, with PATH's file, in the map of AUDIO_CACHE_FILENAME and writes
 * that file. It replies SAVED or ERROR with the request's extras, and runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.elratec.dangdutorgenmp3offline.extra.";
    private static final String BROADCAST = "com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction()))
            return;
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The registered map, else the one on file, else a new one.
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            cache.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST + result));
    }
}
