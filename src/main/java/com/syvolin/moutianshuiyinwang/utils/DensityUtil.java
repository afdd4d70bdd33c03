package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display's pixel size and density.
 */
public class DensityUtil {

    /**
     * A width and height in pixels.
     */
    public static class DisplaySize {
        public int width;
        public int height;
    }

    public static DisplaySize getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        DisplaySize size = new DisplaySize();
        size.width = dm.widthPixels;
        size.height = dm.heightPixels;
        return size;
    }

    /**
     * The logical density: 1.0 at 160 dpi, 3.0 at 480 dpi.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
