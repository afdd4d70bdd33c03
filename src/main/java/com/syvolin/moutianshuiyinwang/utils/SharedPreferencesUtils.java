/*
 * Keeps one path string in its own private preference file, apart from the app's main settings.
 * The getter returns null until a path is set.
 */
package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the thumbnail path of the last camera recording.
 */
public class SharedPreferencesUtils {
    private static final String PREFS_NAME = "camera_video";
    private static final String KEY_CURRENT_CAMERA_VIDEO_PATH = "current_camera_video_path";

    public static String getDefaultCurrentCameraVideoPath(Context context) {
        return prefs(context).getString(KEY_CURRENT_CAMERA_VIDEO_PATH, null);
    }

    public static void setDefaultCurrentCameraVideoPath(Context context, String path) {
        // apply writes to disk in the background, but a get made right after already sees the new
        // value.
        prefs(context).edit().putString(KEY_CURRENT_CAMERA_VIDEO_PATH, path).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
