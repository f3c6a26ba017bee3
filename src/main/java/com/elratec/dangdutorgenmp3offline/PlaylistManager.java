package com.elratec.dangdutorgenmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elratec.dangdutorgenmp3offline.Playlist.PlaylistExpander;
import com.elratec.dangdutorgenmp3offline.Playlist.PlaylistFile;

import java.io.IOException;

/**
 * An {@link IntentService} subclass to do playlist loading/expanding/saving work in a background
 * thread, reporting back to the caller via local broadcasts of intents that contain the playlist id
 * or filename that was processed.
 */
public class PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix() exposes it so receivers can
     * build matching filters. Changing it changes every action and broadcast string.
     */
    private static final String ACTION_PREFIX =
            "com.example.dangdutorgenmp3offline" + ".Audioplayer_1597684350_26956d4e3c" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent to inform caller of loading/saving progress/results
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions (no Audioplayer segment). Senders and
     * receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.PLAYLIST_ID";

    // Playlists older than MAX_AGE are reported as stale
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.STATUS";

    // Resources specified as integers that refer to the desired resource, using R.array to access resources
    private static final String EXTRA_FILES_RES_ID = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dangdutorgenmp3offline" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS = "com.example.dangdutorgenmp3offline" + ".Audioplayer_1597684350_26956d4e3c" + "." + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the default max age only for load intents that
     * lack the extra; createLoadIntent always puts 0.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread. Once true, it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any single service instance in the process. Load and expand replace
     * it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
        // Kept only in memory; shared preferences keep their last stored value until setStatus
        // runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that starts this service to load the specified filename. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an intent that starts this service to expand the current playlist with the tracks
     * of four string-array resources and then save it into the specified filename.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Load playlist from file.
     *
     * @param filename        file to load the playlist from.
     * @param maxAgeMillisecs maximum age of the saved playlist, or zero for any age.
     * @return playlist that loaded, or null if none.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null when the load is cancelled, fails, is stale, is not found or hits an IO
        // error. In the last three cases the status records the reason.
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Load the playlist...
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load leaves the status as the caller set it (LOADING) and
                // returns null.
                if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFile.LoadState.FAILED) {
                    // Example: a timestamp 1,000 ms before now with maxAge 86,400,000 gives
                    // elapsed 1,000, which is accepted. A timestamp in the future gives a negative
                    // elapsed, reported STALE unless maxAge <= 0.
                    final long elapsed = now - playlistFile.timestamp;
                    // A maxAge of zero means we load any day
                    if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the playlist status from shared preferences.
     *
     * @param context used to open the shared preferences.
     * @return the stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // constant, so renaming a PlaylistStatus constant breaks previously stored values.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist into the file.
     *
     * @param playlist         playlist to save.
     * @param originalFilename file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String originalFilename) {
        // A null filename leads to an error broadcast without a filename extra.
        if (playlist == null || originalFilename == null || "".equals(originalFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(originalFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that onDestroy and cancel act on the file being saved.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, originalFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(originalFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(originalFilename, null);
                }
            }
        }
    }

    /**
     * Set playlist manager status.
     *
     * @param newStatus status to set and store.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Writes both memory and preferences; the static isLoading/isSaving/isExpanding helpers
        // see only the preferences copy.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param filename to post in the broadcast Intent.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(i);
    }

    /**
     * Puts the playlist status into shared preferences.
     *
     * @param prefName key to store the status under.
     * @param newStatus status to store.
     */
    private void putStatus(final String prefName,
                           final PlaylistStatus newStatus) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, newStatus.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred attempting to load/expand/save playlist.
     *
     * @param filename to post in the broadcast Intent, may be null
     * @param playlistId to post in the broadcast Intent, may be null
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so the STATUS extra carries the reason.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus managerStatus = PlaylistManager.readStatus(context);
        return managerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus managerStatus = PlaylistManager.readStatus(context);
        // EXPANDING also counts as loading.
        return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus managerStatus = PlaylistManager.readStatus(context);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gets a handle to the Local Broadcast Manager, used to broadcast the playlist loading status.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file is not marked cancelled, so a save in progress runs
        // to completion. The expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == PlaylistFile.LoadState.LOADING
                    || playlistFile.state == PlaylistFile.LoadState.SAVING)) {
                // Signal loading or saving to stop...
                playlistFile.state = PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == PlaylistExpander.ExpandState.EXPANDING)) {
            // Signal expanding to stop...
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one request is processed at a time, all others are queued and delivered one after another.
     * Results are reported with local broadcasts carrying the filename and/or the playlist id.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are reported STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load, so a cancel that arrives during loading is reported
                    // as CANCELLED_LOADING. An expander left over from an earlier request that was
                    // cancelled also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcasts that the playlist could not be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcasts the Intent to receivers in this app.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers can read getCurrentPlaylist()
                            // immediately.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source mid-expand.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // All four resource ids are needed; a missing extra yields 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes this true when the flag is set; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveNow = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the null-playlist case, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        // Broadcasts the Intent to receivers in this app.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveNow) {
                            // The save runs after the EXPANDED broadcast and moves the status to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread. In onHandleIntent it would wait in the
            // queue behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // Cancels any background loading, saving or expanding.
                cancelled = true;
                if (playlistFile != null) {
                    // Signal loading or saving of the playlist file to stop
                    playlistFile.state = PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Signal expanding to stop
                    playlistExpander.cancel();
                }
                // This leads to onDestroy, which quits the worker looper, so requests still queued
                // are not processed.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; cancel intents also pass through,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
