/*
 * Drives PlaylistManager through Host.run, one intent at a time, and reads back its local
 * broadcasts and stored status. Each test gets a clean slate from reset and a fresh listener in
 * the @Before method. Playlists are first built in memory from the app's track resource arrays and
 * saved to list.json, then loaded again. The tests also cover a mismatched expand, stale, missing
 * and broken files, a save without a file name, a cancel ahead of a load, and how the stored
 * status maps onto the isLoading, isSaving and isExpanding queries.
 */
package com.elratec.dangdutorgenmp3offline;

import static com.elratec.dangdutorgenmp3offline.Host.app;
import static com.elratec.dangdutorgenmp3offline.Host.listen;
import static com.elratec.dangdutorgenmp3offline.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys use their own fixed prefix, which differs from PREFIX. The tests use it to read
     * the STATUS extra and to build requests by hand.
     */
    private static final String EXTRA = "com.example.dangdutorgenmp3offline.PlaylistManager.extra.";

    private List<Intent> received;

    /**
     * The listener is registered before any service runs, so received holds every broadcast of the
     * test in the order it was sent.
     */
    @Before
    public void listenToTheManager() {
        Host.reset();
        received = listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.ERROR");
    }

    /**
     * Builds an explicit intent with a bare action and no extras, for requests that have no create
     * helper here: CANCEL, a SAVE without a file name, and a LOAD with a maximum age.
     */
    private static Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app(),
                PlaylistManager.class);
    }

    /**
     * Sets an empty "organ" playlist as current, then expands it. Only the titles array varies, so
     * passing one that differs from the fixed file, description and type arrays exercises the
     * mismatch case.
     */
    private static void expandFromArrays(int titlesResId) {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("organ", "Organ").build());
        run(PlaylistManager.class,
                PlaylistManager.createExpandIntent(app(),
                        "list.json", R.array.track_files, titlesResId,
                        R.array.track_descriptions, R.array.track_types));
    }

    /**
     * For example, PREFIX + "broadcast.ERROR" comes back as "broadcast.ERROR".
     */
    private String last() {
        return received.get(received.size() - 1).getAction().substring(PREFIX.length());
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(app());
    }

    @Test
    public void expandsTheAppsTracksSavesThemAndLoadsThemBack() {
        expandFromArrays(R.array.track_titles);
        // An expand also saves, so EXPANDED arrives first and SAVED arrives last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        // Clearing the in-memory playlist means the checks below can only pass if the load really
        // read list.json.
        PlaylistManager.setCurrentPlaylist(null);

        run(PlaylistManager.class,
                PlaylistManager.createLoadIntent(app(), "list.json"));
        assertEquals("broadcast.PLAYLIST_LOADED", last());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("organ", playlist.id);
        String[] files = app().getResources().getStringArray(R.array.track_files);
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.tracks.get(i).file);
            assertEquals(titles[i], playlist.tracks.get(i).title);
            assertEquals("audio/mpeg", playlist.tracks.get(i).type);
        }
    }

    @Test
    public void arraysThatDoNotMatchUpAreNotExpanded() {
        // The titles come from a platform array instead of the app's own, so they do not line up
        // with the track arrays.
        expandFromArrays(android.R.array.emailAddressTypes);
        assertEquals("broadcast.ERROR", last());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expand leaves no file behind.
        assertFalse(app().getFileStreamPath("list.json").exists());
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        expandFromArrays(R.array.track_titles);
        // The pause makes list.json older than the 1 ms maximum age used below; without it, the
        // load could still count the file as fresh.
        Thread.sleep(5);
        run(PlaylistManager.class, request("LOAD")
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", last());
        assertEquals(PlaylistStatus.STALE, status());

        // A file that does not exist is reported as NOT_LOADED, with a STATUS extra of NOT_FOUND.
        run(PlaylistManager.class,
                PlaylistManager.createLoadIntent(app(), "none.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // Writes a truncated JSON object, which the load should fail to parse.
        try (FileOutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        run(PlaylistManager.class,
                PlaylistManager.createLoadIntent(app(), "bad.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", last());
    }

    @Test
    public void savingWithoutAFileNameIsAnError() {
        expandFromArrays(R.array.track_titles);
        // The hand-built SAVE carries no FILENAME extra.
        run(PlaylistManager.class, request("SAVE"));
        assertEquals("broadcast.ERROR", last());
        assertEquals("ERROR_SAVING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aLoadAfterCancelIsCancelled() {
        expandFromArrays(R.array.track_titles);
        // CANCEL (start id 1) and LOAD (start id 2) are both queued on the same instance before
        // its worker looper runs. finish then handles them in that order, so the load sees the
        // cancel and ends with ERROR and CANCELLED_LOADING.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class,
                        request("CANCEL")).create().startCommand(0, 1);
        controller.withIntent(PlaylistManager
                .createLoadIntent(app(), "list.json")).startCommand(0, 2);
        Host.finish(controller.get());
        assertEquals("broadcast.ERROR", last());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void theStoredStatusTellsWhatTheManagerIsDoing() {
        Context context = app();
        String[] names = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row holds the expected isLoading, isSaving and isExpanding results for the name at
        // the same index. For example, EXPANDING counts as all three, while SAVED counts as none.
        boolean[][] loadingSavingExpanding = {
                {true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < names.length; i++) {
            // Writes the status name straight into the preferences that the manager reads, without
            // running the service.
            context.getSharedPreferences(
                    "com.example.dangdutorgenmp3offline.Audioplayer_1597684350_26956d4e3c.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", names[i]).commit();
            assertEquals(loadingSavingExpanding[i][0], PlaylistManager.isLoading(app()));
            assertEquals(loadingSavingExpanding[i][1], PlaylistManager.isSaving(app()));
            assertEquals(loadingSavingExpanding[i][2], PlaylistManager.isExpanding(app()));
        }
        // readStatus turns the last name written, SAVED, back into its enum value.
        assertEquals(PlaylistStatus.SAVED, status());
    }
}
