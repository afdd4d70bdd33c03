package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display's pixel width and density.
 */
public class DensityUtil {

    /**
     * A width in pixels.
     */
    public static class DisplaySize {
        public int width;
    }

    public static DisplaySize getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        DisplaySize size = new DisplaySize();
        size.width = dm.widthPixels;
        return size;
    }

    /**
     * The logical density: 1.0 at 160 dpi, 3.0 at 480 dpi.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
