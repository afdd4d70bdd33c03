/*
 * Static helpers for a PDF viewer: logging switched by one DEBUG flag, tagged by the caller's
 * class, a fixed marker or the call stack, plus two status bar setups for an activity window.
 */
package com.github.barteksc.pdfviewer.textpdf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class L {
    /**
     * When false, every log method returns before building its tag or message.
     */
    private static boolean DEBUG = true;

    private static String WDXTAG = "====pdfView===";

    public static HashMap<String, String> TimeMap = new HashMap<>();

    /**
     * 沉浸色白色
     *
     * @param activity
     */
    public static void title_white(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 沉浸色黑色
     *
     * @param activity
     */
    public static void title_black(Activity activity) {
        // Also sets the light status bar flag, which replaces the decor view's whole system UI
        // visibility value, so dark icons show on a light bar.
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 然后再根据需要改状态栏前景色
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void logd(Context obj, String msg) {
        if (!DEBUG) {
            return;
        }

        // The tag is the runtime class's simple name, so a null context throws
        // NullPointerException.
        Log.d(obj.getClass().getSimpleName(), msg);
    }

    public static void loge(Context obj, String msg) {
        if (!DEBUG) {
            return;
        }

        Log.e(obj.getClass().getSimpleName(), msg);
    }

    public static void l(String methed, String msg) {
        if (!DEBUG) {
            return;
        }
        // For method "open" the tag becomes "====" + "====pdfView===" + "open".
        methed = "====" + WDXTAG + methed;
        Log.i(methed, msg);
    }

    public static void l(String msg) {
        if (!DEBUG) {
            return;
        }
        // Frame 0 is this method, so index 1 is the caller whose file name and line number are
        // logged.
        StackTraceElement stackTraceElement = (new Throwable()).getStackTrace()[1];
        String info = String.format("[%s][%s][%s]", stackTraceElement.getFileName(), stackTraceElement.getLineNumber(), msg);
        Log.e(WDXTAG, info);
    }

    public static void detail(String msg) {
        if (!DEBUG) {
            return;
        }
        StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
        // Logs one line per frame, starting with detail itself at index 0 and ending at the
        // outermost frame.
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement stackTraceElement = stackTraceElements[i];
            String info = String.format("[%s][%s]%s[%s]", stackTraceElement.getFileName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), msg);
            Log.e(WDXTAG, info);
        }
    }
}
