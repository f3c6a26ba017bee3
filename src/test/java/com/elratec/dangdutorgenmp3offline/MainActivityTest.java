/*
 * Starts MainActivity on a fresh install and follows it through to a filled track list. It checks
 * that the activity points the bound cache service at its cache file, gets a playlist file
 * written, shows one row per track title, and that a tap on the first row asks for a download of
 * that track's file.
 */
package com.elratec.dangdutorgenmp3offline;

import static com.elratec.dangdutorgenmp3offline.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartListsTheAppsTracksAndATapDownloadsOne() throws Exception {
        Host.reset();
        // The test builds the cache service itself and registers its binder, so the activity's
        // bindService reaches this very instance; Host.pumpUntil skips AudioCacheService, so
        // nothing else creates one.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        RecyclerView trackList = (RecyclerView) content.getChildAt(0);
        // Runs every service the activity starts, one after another, until the list has an
        // adapter.
        Host.pumpUntil(() -> trackList.getAdapter() != null);
        assertEquals(MainActivity.CACHE_FILE, cacheService.currentFile);
        assertTrue(app().getFileStreamPath(MainActivity.PLAYLIST_FILE).exists());

        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these calls the child count below would be zero.
        trackList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        trackList.layout(0, 0, 480, 800);
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        // The assertion needs every row to fit in 800 px and each child to be a TextView that
        // shows one title.
        assertEquals(titles.length, trackList.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) trackList.getChildAt(i)).getText().toString());

        trackList.getChildAt(0).performClick();
        // pumpUntil has already taken the earlier started services, so the next one is the one
        // started by the click.
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals("com.elratec.dangdutorgenmp3offline.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(app().getResources().getStringArray(R.array.track_files)[0],
                download.getStringExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI"));
    }
}
