/*
 * Checks the span count that ColumnGridLayoutManager settles on after a RecyclerView's first
 * layout. A desired count of three gives four columns on a large 1200 px screen and stays at three
 * on a normal one, with the list 1600 px wide in both cases.
 */
package com.elratec.dangdutorgenmp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A 1600 px wide list on a 1200 px screen, after its first layout.
     */
    private static int spanCountOf1600PxList(int desiredSpanCount) {
        // setup() takes the activity through create, start and resume, so the list below gets
        // attached to a window and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, desiredSpanCount));
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, 100));
        // Idling the main looper runs the pending layout pass, which is when the layout manager
        // sees the real width.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the width first means a failure here points to the layout, not to the span
        // count.
        assertEquals(1600, list.getWidth());
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenFitsColumnsOfTheScreensColumnWidth() {
        // The expected value works out as 1600 px divided by the 400 px that three columns take on
        // a 1200 px mdpi screen.
        assertEquals(4, spanCountOf1600PxList(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheDesiredCount() {
        assertEquals(3, spanCountOf1600PxList(3));
    }
}
