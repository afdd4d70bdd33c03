package com.syvolin.moutianshuiyinwang.template.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The screen's size measured three ways; each answer is a Point (x = width, y = height).
 */
public class ScreenUtils {

    /**
     * The size of the display in pixels, as the window manager reports it.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The size in density-independent pixels: the pixel size divided by the density, e.g. a
     * 1080 px wide screen at density 3.0 is 360 dp wide.
     */
    public static Point getScreenSizeFromDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point((int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
    }

    /**
     * The size in pixels from the resources' display metrics.
     */
    public static Point getScreenSizeFromDm(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
