/*
 * Runs an Android service that tracks downloaded audio files in a map of cache items, the
 * AudioCacheMap, and reports every change as an in-process local broadcast. Downloads, saves,
 * loads and updates are run by the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. This service starts them with intents and hears their results
 * through four inner receivers that onCreate registers. Those receivers share the current map,
 * currentFile, the pending uri set and the activeDownloads counter with the public methods. The
 * guard fields savingFile and loadingFile block repeat saves or loads of the same name. A static
 * map keyed by file name holds the maps that saveCache publishes and that the loader receiver
 * reads back. The service stays in the foreground while downloads run, and saves the map once the
 * last one ends.
 */
package com.elratec.dangdutorgenmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this object through ServiceBinder, and started intents are dispatched by
 * action in onStartCommand. Every AudioCacheApi call works on the field cache, which
 * setCurrentFile and the loader receiver can swap for another map at any time.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared by every instance and outlives the service. It stays null until the
     * first putCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so none of
     * them runs before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file the current map belongs to, or empty before setCurrentFile.
     * download() sends it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares the echoed
     * value with it to decide whether an event belongs to the current map.
     */
    String currentFile = "";
    /**
     * Name whose save is in flight. saveCache refuses a second save of the same name until the
     * saver receiver clears this on SAVED, CANCELLED or ERROR. onCreate and onDestroy reset it to
     * empty.
     */
    private String savingFile;
    /**
     * Name whose load is in flight. loadFile refuses to start the same name twice, and the loader
     * receiver clears it when that load ends.
     */
    private String loadingFile;
    /**
     * When it is non-empty, the saver receiver loads this name after a save ends. loadFile clears
     * it once a load of that name starts.
     */
    private String queuedFile = "";
    /**
     * Set when the saver confirms the save of savingFile. isChangedSinceSave compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and after each load or merge, in milliseconds since the
     * epoch, which marks the map as unsaved.
     */
    private long lastChangeTime;
    /**
     * Optional outside listener that is told of each status change after the STATUS_CHANGE
     * broadcast, when it is non-null.
     */
    private StatusListener listener;
    /**
     * Used to post progress updates under the same id as the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each progress update changes the text and bar of one
     * notification and does not make a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download() calls that handed a uri to FileDownloader.
     * It is counted down only for finished, cancelled or failed downloads that were pending or
     * belonged to the current file. It is clamped at zero, and the foreground notification is
     * dropped when it gets there.
     */
    private int activeDownloads;

    /**
     * Given to every map this service creates or adopts, so deletions the map does itself go out
     * as DELETED, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the object is constructed. onCreate keeps it unless it is null or EMPTY, and
     * onDestroy sets it to null, which is why the accessor methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String SHARED_PREFS_FILE = "AudioCacheService";
    /**
     * markNotFound stores a true flag under this prefix joined to the file name.
     */
    private static final String SHARED_PREFS_FILE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Uris handed to FileDownloader or reported by it as downloading. Every removal sets the field
     * back to null once the set is empty, so null means no pending uris, and isPending treats it
     * so.
     */
    private Set<String> pendingUrls;

    /**
     * Capacity of every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Attached to the current map. Stamping lastChangeTime first is what makes isChangedSinceSave
     * true after any status change. The STATUS_CHANGE broadcast then carries the status name and
     * the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setState(String key, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.STATUS", state.name());
            intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.setState(key, state);
        }

    };

    /**
     * Each call raises activeDownloads, even when the service is already in the foreground.
     * startForeground with the same id then replaces the notification that is shown. The receivers
     * count down once for each finished, cancelled or failed download they accept.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null map removes the entry under that name and a non-null
     * one replaces it. The ConcurrentHashMap is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap audioCache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (audioCache != null)
                    caches.put(fileName, audioCache);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Does nothing for a null or empty name. apply() queues the preference write in the background
     * without waiting for the disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREFS_FILE_NOTFOUND_PREFIX
                            + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in the static caches under the name before starting AudioCacheSaver, so
     * getCache can find it by that name. A repeat call for the name in savingFile is ignored. A
     * call for another name overwrites savingFile, so the saver receiver then ignores the end of
     * the earlier save.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null
                && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME", fileName);
            savingFile = fileName;
            // startForegroundService is used because the saver may be started while the app is in
            // the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches
                .get(fileName) : null;
    }

    /**
     * Returns true whenever the key is cached and the network is available, even if the stored
     * path is empty or the delete later fails. It returns false in every other case, and then
     * nothing changes.
     */
    public boolean deleteCache(String key) {

        AudioCacheMap cache = this.cache;
        if (cache != null && key != null && key.length() > 0
                && NetworkChecker.isAvailable()
                && cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs on FileDeleteTask, and the callback changes the entry only
                    // after the file is gone.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Goes through the field, not the captured local, so the reset
                                // lands on whichever map is current when the delete ends.
                                AudioCacheService.this.cache.setCached(key, false);
                                AudioCacheService.this.cache.setState(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(
                                        R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // No file on disk, so the entry is unpinned and set to READY at once, and no
                    // DELETED broadcast is sent.
                    cache.setCached(key, false);
                    cache.setState(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getItem(String uri) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String uri) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public boolean isCached(String uri) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.isCached(uri) : false;
    }

    /**
     * Returns true when the download is pending, already cached on disk, or handed to
     * FileDownloader. It returns false for an empty uri or no network. Only a handed-on download
     * raises the counter and notification.
     */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        // Checked before the null and empty checks below, which is fine because isPending returns
        // false for null.
        if (isPending(uri))
            return true;

        AudioCacheMap cache = this.cache;
        if (cache != null && uri != null && uri.length() > 0) {

            // The shortcut needs the cached flag and a file on disk. For example, if the flag is
            // true but the file was removed outside the app, the uri is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String cachePath = cache.getPath(uri);
                File file = new File(cachePath);
                if (file.exists()) {
                    this.cache.setState(uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(uri, cachePath);
                    return true;
                }
            }
            // With no network, it returns false without changing the state or the counter.
            if (NetworkChecker.isAvailable()) {
                // The foreground notification starts before anything is queued, so a download
                // never runs without the counter having been raised.
                showForeground(getNotificationBuilder().setContentText("").build());
                cache.setState(uri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is ignored, because it returns false when the directory
                // already exists.
                dir.mkdirs();
                // The new file name is stored before getPath is read below, so TO_PATH points at
                // this name.
                String filename = cache.createFileName(uri);
                cache.setFileName(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI", uri);
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY", autoPlay);
                // Echoed back by the downloader, which lets the receiver route the result to the
                // current map or to AudioCacheUpdater.
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);
                // Always false. The overwrite argument only decides whether the cached-file
                // shortcut above is skipped.
                intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // The downloader is told to reject an HTML reply, which a server often sends
                // instead of the audio file.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.elratec.dangdutorgenmp3offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // Marked pending only after the start request, and the DOWNLOADING event adds it
                // again. The set holds each uri once, so a second mark changes nothing.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCachePath(String uri) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public String getCacheFileName(String uri) {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public String getCacheDirectory() {
        AudioCacheMap cache = this.cache;
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Uses the channel "audio_cache" that onCreate creates on Android O and later. The
     * notification is ongoing, and only the first post alerts, so progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ignores a null or empty name and the name already loading. The loaded map comes back through
     * the LOADED broadcast that AudioCacheLoaderReceiver handles.
     */
    void loadFile(String fileName) {

        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * When nothing is registered under the name, a new empty map becomes current, is registered
     * under that name, and a load is started. LOADED then calls this method again with merge true,
     * which picks up whatever map is registered by then and merges the previous map's entries into
     * it. When a map is already registered, it is adopted at once with this service's listeners.
     */
    void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheFile = getCache(fileName);
        if (cacheFile == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            this.cache.statusListener = statusListener;
            putCache(fileName, cache);
            loadFile(fileName);
        } else {
            cacheFile.deleteListener = deleteCallback;
            cacheFile.statusListener = statusListener;
            // The merge is skipped when the registered map is the current one, since merging a map
            // into itself would do nothing.
            if (merge && cache != null && cacheFile != cache) {
                cacheFile.mergeFrom(cache);
            }
            this.cache = cacheFile;
        }
        currentFile = fileName;
    }

    /**
     * This and the setters below do nothing while no map is attached.
     */
    public void setProgress(String key, int loadedBytes) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setProgress(key, loadedBytes);
        }
    }

    @Override
    public void setProgressState(String key, int loadedBytes,
                                 CacheItem.Status state) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setProgressAndState(key, loadedBytes, state);
        }
    }

    public void setState(String key, CacheItem.Status stat) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setState(key, stat);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    void saveFile(String fileName) {
        saveCache(fileName, cache);
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that download() and deleteCache
     * test.
     */
    public void setPinned(String key, boolean pinned) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setCached(key, pinned);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last download ends and in onDestroy. An empty currentFile makes saveCache do
     * nothing.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFile, cache);
        }
    }

    /**
     * Every broadcast below carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, which share the action and tell them
     * apart only by FILENAME.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The ArraySet is created lazily, because every removal sets the field back to null when it
     * empties.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(fromUri);
    }

    boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null
                && pendingUrls.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Replaces a missing map or the shared EMPTY one, so the service never writes into EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered once and matched to its sender's actions with
        // CATEGORY_DEFAULT. onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Clears any leftover guard, so the first save after start is not refused.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter
                    .addAction("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Clears any leftover guard, so the first load after start is not refused.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter
                    .addAction("com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running,
     * and their branches are empty. START_NOT_STICKY tells Android not to recreate the service by
     * itself after it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.START")) {
        } else if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // gets an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.elratec.dangdutorgenmp3offline.extra.ONLY_IF_CHANGED", false);
            // For example, with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800,
            // nothing is saved. Without the flag, the map is always saved.
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(fileName);
        } else if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // The same fallback to currentFile applies, and loadFile ignores a name that is still
            // empty.
            loadFile(fileName);
        } else if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                    .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.elratec.dangdutorgenmp3offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(
                    "com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent
                    .getParcelableExtra("com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY_INTENT");
            // Routes the extras to download(), and the result is dropped because a started command
            // has no caller to return to.
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.elratec.dangdutorgenmp3offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
            // Any result or error is reported by broadcasts from deleteCache and its callback.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null, so the map is still published in the static caches
        // under currentFile when the saver starts.
        saveIfChanged();
        if (cache != null) {
            // The map may live on in the static caches, so its callbacks into this service are
            // cut.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles each FileDownloader event for a uri when the event names currentFile or the current
     * map holds the uri. Each action has its own if, and at most one of them matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent
                    .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for another cache file, or when FILENAME is
            // absent.
            boolean currentAudioCacheFile = fileName != null
                    && fileName.equals(currentFile);
            if ("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentAudioCacheFile || cache.contains(fromUri))) {
                    String toPath = intent
                            .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH");
                    cache.setState(fromUri,
                            CacheItem.Status.DOWNLOADING);
                    // Marks the uri pending, so the finish, cancel or error event that follows
                    // passes the isPending checks.
                    addPendingUrl(fromUri);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(intent2);
                }
            }
            if ("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean handled = false;
                    // Only downloads the current map knows are recorded in it. Others go to
                    // AudioCacheUpdater below.
                    if (currentAudioCacheFile || cache.contains(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri,
                                CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent
                                    .getParcelableExtra("com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as complete.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the uri leaves the pending set, since the removal just
                        // below would make isPending false.
                        handled = currentAudioCacheFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running, the first DOWNLOADED brings the
                        // counter from 2 to 1 and the notification stays. The second brings it to
                        // 0, which saves a changed map and removes the notification with
                        // stopForeground(true).
                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!currentAudioCacheFile) {
                        // This runs even when the current map holds the uri and was updated above,
                        // so such a result is recorded in both places.
                        String toPath = intent
                                .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // Copies every original extra, so the AUTOPLAY flags reach the
                            // updater, and then adds the file name, the key and the path under the
                            // names the updater reads.
                            Intent intent2 = new Intent(
                                    "com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.KEY",
                                    fromUri);
                            intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.PATH",
                                    toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            // Updates the notification only. The cache item gets no progress from this event.
            if ("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentAudioCacheFile || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            "com.elratec.dangdutorgenmp3offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.elratec.dangdutorgenmp3offline.extra.TOTAL_BYTES", 0);
                    String toPath = intent
                            .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.TO_PATH");
                    // Shows the last path part. For example, "/data/files/song.mp3" becomes
                    // "song.mp3", and a path with neither separator is shown in full.
                    String filename = "";
                    if (toPath != null) {
                        int p = toPath.lastIndexOf('/');
                        if (p < 0)
                            p = toPath.lastIndexOf('\\');
                        filename = toPath;
                        if (p >= 0) {
                            filename = filename.substring(p + 1,
                                    toPath.length());
                        }
                    }

                    // Byte counts are cast to int for setProgress. false makes the bar
                    // determinate.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false).build();

                    // Uses the foreground id, so the update replaces the notification that
                    // startForeground posted.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            // Sets the item to CANCELLED, and counts it down only when it was the current file's
            // download or pending here, the same test the other events use.
            if ("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentAudioCacheFile || cache.contains(fromUri))) {
                    cache.setState(fromUri,
                            CacheItem.Status.CANCELLED);
                    if (currentAudioCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Sets ERROR on the item and, like a cancel, counts it down only when it was the
            // current file's or pending here.
            if ("com.elratec.dangdutorgenmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentAudioCacheFile || cache.contains(fromUri))) {
                    cache.setState(fromUri,
                            CacheItem.Status.ERROR);
                    // A non-empty downloader message is sent in ERROR_MESSAGE, with the uri in
                    // FILE. Without one, broadcastError sends an empty FILE.
                    String error = intent
                            .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        broadcastError();
                    }
                    if (currentAudioCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Accepts only results for the name in savingFile, so results of a superseded save are
     * ignored. Every accepted result clears savingFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamped when the result arrives, so any change stamped before it no longer
                    // makes isChangedSinceSave true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(intent2);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile already clears queuedFile when the names match, and this clears
                        // it when the load is refused as a repeat.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // The cancel is passed on as a CANCELLED broadcast with this file name.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // The failure is passed on as an ERROR broadcast with an empty FILE.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Loader results come in two kinds. Plain loads finish switching to currentFile. Loads flagged
     * MERGE_AND_DELETE fold another file's cache into the current one and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra(
                            "com.elratec.dangdutorgenmp3offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFile)) {
                            // If the loader registered no map under the name, the merge result is
                            // dropped and nothing changes.
                            AudioCacheMap cacheFile = getCache(fileName);
                            if (cacheFile != null) {
                                cacheFile.deleteListener = deleteCallback;
                                cacheFile.statusListener = statusListener;
                                // The current map's entries are merged into the loaded map, and
                                // the loaded map then becomes current, rather than the other way
                                // around.
                                if (cacheFile != cache
                                        && cache != null) {
                                    cacheFile.mergeFrom(cache);
                                }
                                cache = cacheFile;
                                // Registered under currentFile, so getCache and later
                                // setCurrentFile calls find the merged map.
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the loaded file is looked for.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new MergedFileDeleteCallback(
                                            AudioCacheService.this, path)).execute(path);
                                }

                                // The flag is stored whether or not the file existed or the delete
                                // succeeds.
                                AudioCacheService
                                        .markNotFound(AudioCacheService.this, fileName);
                                if (caches != null)
                                    caches.remove(fileName);
                                // Stamped so the merged map counts as unsaved for saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A load that finishes after the user switched to another file is ignored,
                        // apart from clearing loadingFile.
                        if (fileName.equals(currentFile)) {
                            // Adopts the map now registered under this name, and merges the
                            // current map's entries into it.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFile))
                                queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only the load in flight is reported as cancelled.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // During a merge, the missing file is just flagged in preferences. A plain load in
            // flight is reported as an ERROR with an empty FILE.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.elratec.dangdutorgenmp3offline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            // Errors during a merge are dropped silently, and a plain load in flight is reported
            // as an ERROR.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.elratec.dangdutorgenmp3offline.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater for downloads of other cache files, which
     * FileDownloaderReceiver forwarded. KEY is the uri that was downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent
                            .getStringExtra("com.elratec.dangdutorgenmp3offline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent
                                .getParcelableExtra("com.elratec.dangdutorgenmp3offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is sent whether the key was pending or not, but only a pending
                    // key is counted down, which keeps activeDownloads matched to the downloads
                    // this service counted.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only settles the pending set and the counter, with no broadcast
            // of its own.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // A failed update is handled like a cancel: there is no error broadcast, only the
            // count-down for a pending key.
            if ("com.elratec.dangdutorgenmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

}
