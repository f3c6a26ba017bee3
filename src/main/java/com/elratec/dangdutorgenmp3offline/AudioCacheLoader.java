package com.elratec.dangdutorgenmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a map, registers it with
 * {@link AudioCacheService#putCache}, and replies LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(AudioCacheSaver.reply(intent, BROADCAST + result));
    }
}
