package com.elratec.dangdutorgenmp3offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that layouts adapt to.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True on large and extra large screens.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
