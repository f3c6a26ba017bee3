package com.elratec.dangdutorgenmp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see {@link AudioCacheService#getCache}) into the
 * app's file of that name, and replies SAVED, or ERROR when no map is registered or writing
 * fails. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the services that write map files, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE).build();
    }

    /**
     * The reply broadcast with the request's extras.
     */
    static Intent reply(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, BROADCAST + result));
    }
}
