/*
 * Stateless helpers: one reads the configuration's screen size class, the other the display's
 * pixel metrics. Both read from the given context's resources on every call, so their results
 * follow configuration changes.
 */
package com.fenraro.martin;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that decide a grid's column count.
 */
public final class ScreenUtils {

    private ScreenUtils() {}

    /**
     * Whether the screen size class is large or larger.
     */
    public static boolean isLargeScreen(final Context context) {
        // Masks off the other screenLayout bits so that only the size class is compared. The size
        // constants rise from small to xlarge.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The device's column width reference: the narrower side of the display in pixels, which is
     * its width in portrait.
     */
    public static int getReferenceWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
