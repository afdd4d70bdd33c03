package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;

public class DpiHelper {

    /**
     * The screen density in dots per inch (160 is mdpi).
     */
    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
