package com.leaf.filemaster.util;

import android.util.DisplayMetrics;

import com.leaf.filemaster.base.LeafApplication;

public class DisplayUtils {

    private static DisplayMetrics metrics() {
        return LeafApplication.getAppContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel for positive dp: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * metrics().density + 0.5f);
    }

    /**
     * Width in px in the current orientation.
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * {width, height} in px of the screen held upright; callers swap them for landscape.
     */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = metrics();
        // Independent of orientation: 1920x1080 in landscape gives {1080, 1920}.
        return new int[]{Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels)};
    }
}
