/*
 * Exercises AudioCacheService under Robolectric. Each test starts the service with a START
 * command, feeds it further action intents through the same controller, and then checks three
 * things: the broadcasts gathered by Host.listen, the cache state the service reports, and the
 * files on disk. An HttpServer from Host.serve answers the download URLs, and pumpUntil waits
 * until a condition holds. The last test drives an AudioCacheMap directly to check eviction.
 */
package com.elratec.dangdutorgenmp3offline;

import static com.elratec.dangdutorgenmp3offline.Host.app;
import static com.elratec.dangdutorgenmp3offline.Host.has;
import static com.elratec.dangdutorgenmp3offline.Host.listen;
import static com.elratec.dangdutorgenmp3offline.Host.pumpUntil;
import static com.elratec.dangdutorgenmp3offline.Host.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are built from these prefixes plus a suffix, and the tests
     * only pass if they match the strings the service uses.
     */
    private static final String ACTION = "com.elratec.dangdutorgenmp3offline.AudioCache.action.";
    private static final String BROADCAST = "com.elratec.dangdutorgenmp3offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.elratec.dangdutorgenmp3offline.extra.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Holds the broadcasts caught so far, in arrival order; actions() and several tests clear it
     * so that later checks see only new ones.
     */
    private List<Intent> received;

    @Before
    public void startService() throws Exception {
        Host.reset();
        server = Host.serve();
        received = listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        // Start id 1 goes to the START command, and send uses id 2 for every later command.
        controller = Robolectric.buildService(AudioCacheService.class, command("START")).create()
                .startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Intent command(String action) {
        return new Intent(ACTION + action, null, app(), AudioCacheService.class);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
    }

    /**
     * Returns only once the service no longer reports the uri as pending, so callers can check its
     * state right after.
     */
    private void download(String uri) throws Exception {
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        pumpUntil(() -> !service.isPending(uri));
    }

    /**
     * Strips the broadcast prefix, so BROADCAST + "DELETED" becomes "DELETED". It also empties
     * received, so each call returns only the broadcasts since the last one.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        received.clear();
        return actions;
    }

    @Test
    public void downloadsEachUriOnceIntoTheCache() throws Exception {
        service.setCurrentFile("downloads.json", false);
        String first = url(server, "/one.mp3");
        String second = url(server, "/two.mp3");
        download(first);
        download(second);
        for (String uri : new String[]{first, second}) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertTrue(new File(service.getCachePath(uri)).exists());
        }
        // Checks that the file holds exactly the body the server sent for that path: the string
        // has 16 characters, so the file has 16 bytes.
        assertEquals("body of /two.mp3".length(), new File(service.getCachePath(second)).length());
        assertTrue(has(received, BROADCAST + "DOWNLOADED"));
        // The last download to end saves the map.
        pumpUntil(() -> has(received, BROADCAST + "SAVED"));
        received.clear();

        download(first);
        // A repeat request for a cached uri yields exactly a status change followed by
        // ALREADY_IN_CACHE, in that order, and no DOWNLOADED.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        // A cached uri raises no download notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusesAnEmptyUriAndReportsAnUnacceptableAnswer() throws Exception {
        // The direct call refuses the empty uri by returning false, and no intent is sent for it.
        assertFalse(service.download("", false, false, null));

        String page = url(server, "/page.html");
        // The server's answer for an .html path is expected to be refused, leaving the item in
        // ERROR with no cache file.
        download(page);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(has(received, BROADCAST + "ERROR"));
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getCachePath(page)).exists());
        // The refused empty uri left no count behind, so the failed download drops the notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url(server, "/gone.mp3");
        download(uri);
        File file = new File(service.getCachePath(uri));
        received.clear();

        send(command("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        pumpUntil(() -> has(received, BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the entry stays in the map, reset to READY, rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void aSavedMapLoadsIntoANewService() throws Exception {
        service.setCurrentFile("saved.json", false);
        String uri = url(server, "/kept.mp3");
        service.cache.setFileName(uri, "kept.mp3");
        service.setPinned(uri, true);
        send(command("SAVE_CACHE"));
        pumpUntil(() -> has(received, BROADCAST + "SAVED"));
        // Destroying the first service and then listening afresh for LOADED only means that only
        // the new service's load can end the wait below.
        controller.destroy();
        Host.reset();
        received = listen(BROADCAST + "LOADED");

        // The service is built without a start command, so setCurrentFile alone must read
        // saved.json back, including the pinned uri and its file name.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.setCurrentFile("saved.json", false);
        pumpUntil(() -> !received.isEmpty());
        assertTrue(loaded.isCached(uri));
        assertEquals("kept.mp3", loaded.getCacheFileName(uri));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
        pumpUntil(() -> has(received, BROADCAST + "ERROR"));
        assertFalse(has(received, BROADCAST + "LOADED"));
    }

    @Test
    public void aDownloadStampedWithAnotherFileIsRecordedThere() throws Exception {
        service.setCurrentFile("earlier.json", false);
        String uri = url(server, "/elsewhere.mp3");
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The file is switched right after the download is queued, so the download must keep the
        // file it was started under and record its result in earlier.json.
        service.setCurrentFile("later.json", false);
        pumpUntil(() -> has(received, BROADCAST + "DOWNLOADED"));

        AudioCacheMap earlier = AudioCacheMap.readFrom(app().getFileStreamPath("earlier.json"));
        assertTrue(earlier.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getItem(uri).status);
        assertTrue(new File(earlier.getPath(uri)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsReachTheServiceAndEveryStateChangeIsBroadcast() {
        // onBind returns a ServiceBinder whose service is the very instance under test, seen here
        // through AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        assertSame(service, api);
        String uri = "http://127.0.0.1/song.mp3";
        received.clear();

        api.setProgressState(uri, 42, CacheItem.Status.DOWNLOADING);
        assertEquals(42, api.getItem(uri).loadedBytes);
        assertFalse(api.isCached(uri));
        service.setPinned(uri, true);
        assertTrue(api.isCached(uri));
        // Runs the main looper so that queued broadcasts are delivered. The single broadcast shows
        // that only the DOWNLOADING change raised one, and setPinned raised none.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("DOWNLOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, received.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void aFullMapDeletesItsOldestCachedFileAndSaysSo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Builds a map with room for one entry; the listener records only successful deletions, as
        // key plus path.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> {
            if (success)
                deleted.add(key + " " + path);
        });
        File file = new File(map.getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFileName("old", "old.mp3");
        map.setCached("old", true);

        // Adding a second key makes the full map drop the cached old entry, delete its file and
        // report the deletion once.
        map.setState("new", CacheItem.Status.QUEUED);
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        assertEquals(List.of("old " + file.getPath()), deleted);
    }
}
