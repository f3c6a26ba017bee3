package com.elratec.dangdutorgenmp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download map: one {@link CacheItem} per uri, least recently used first. Past its capacity
 * the oldest entry goes, and its file with it when that file is cached on disk. The service's main
 * thread and the helper services' worker threads share maps, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of a file the map deleted itself to stay within its capacity.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setState(String key, CacheItem.Status state) {
        synchronized (this) {
            item(key).status = state;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.setState(key, state);
    }

    public synchronized void setProgress(String key, int loadedBytes) {
        item(key).loadedBytes = loadedBytes;
    }

    public void setProgressAndState(String key, int loadedBytes, CacheItem.Status state) {
        setProgress(key, loadedBytes);
        setState(key, state);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * Names the file after the uri's last path segment.
     */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /**
     * The directory plus the entry's file name, or "" while the entry has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Downloads are kept in the shared music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * Takes over the other map's entries, which replace this map's entries for the same uris.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    /**
     * Writes every entry, oldest first, as a JSON array.
     */
    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey())
                        .put("fileName", item.fileName).put("cached", item.cached)
                        .put("status", item.status.name()).put("loadedBytes", item.loadedBytes));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that writeTo wrote. It has no listeners yet.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        String text = readText(file);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.item(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.loadedBytes = entry.getInt("loadedBytes");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * The whole file as UTF-8 text; FileNotFoundException when there is no such file.
     */
    static String readText(File file) throws IOException {
        byte[] text = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(text);
        } finally {
            in.close();
        }
        return new String(text, "UTF-8");
    }

    /**
     * The entry for the key, created when missing.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity, deleting their cached files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            File file = new File(getDirectory(), item.fileName);
            if (item.cached && item.fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
            }
        }
    }
}
