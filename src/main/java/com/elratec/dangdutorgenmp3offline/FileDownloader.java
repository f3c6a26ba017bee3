package com.elratec.dangdutorgenmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR through local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elratec.dangdutorgenmp3offline.extra.";
    private static final String BROADCAST = "com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.";
    /**
     * PROGRESS is broadcast each time this many more bytes have arrived, and once at the end.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent
                    .getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            long totalBytes = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        reportedBytes = progressBytes;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
                if (reportedBytes < progressBytes)
                    sendProgress(intent, progressBytes, totalBytes);
            } finally {
                out.close();
                in.close();
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // A partial file is not left behind.
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        send(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
    }

    private static Intent reply(Intent request, String broadcast) {
        return AudioCacheSaver.reply(request, BROADCAST + broadcast);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
