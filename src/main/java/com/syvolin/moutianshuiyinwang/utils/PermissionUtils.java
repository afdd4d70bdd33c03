package com.syvolin.moutianshuiyinwang.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.syvolin.moutianshuiyinwang.activity.PermissionActivity;

/**
 * Permission checks and the refusal counters. In each check the first Activity is the caller and
 * the second the one that asks; isDirectSend also asks the system for what is missing (the answer
 * comes later to the asking activity's onRequestPermissionsResult), so the result says only
 * whether the permissions are held now.
 */
public class PermissionUtils {
    private static final String PREFS_NAME = "permission_fail_count";
    private static final String WRITE_FAIL_COUNT = "write_fail_count";
    private static final String CAMERA_FAIL_COUNT = "camera_fail_count";

    /** From Android 13 the legacy storage permissions are never granted: the media ones stand for them. */
    private static final String[] WRITE_READ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    public static boolean haveWriteRead(Activity context, Activity activity, int requestCode, boolean isDirectSend) {
        return havePermissions(activity, WRITE_READ, requestCode, isDirectSend);
    }

    /**
     * The camera permission, the one the app's camera request asks for.
     */
    public static boolean haveCameraAudio(Activity context, Activity activity, int requestCode, boolean isDirectSend) {
        return havePermissions(activity, CAMERA, requestCode, isDirectSend);
    }

    /**
     * The storage check of the PermissionActivity, whose onSucceed/onFailed get the answer.
     */
    public static boolean haveGetPermissionForWrite(Activity context, PermissionActivity activity, int requestCode,
                                                    boolean isDirectSend) {
        return activity.haveGetPermissionForWrite(requestCode, isDirectSend);
    }

    private static boolean havePermissions(Activity activity, String[] permissions, int requestCode, boolean isDirectSend) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (isDirectSend) {
                    activity.requestPermissions(permissions, requestCode);
                }
                return false;
            }
        }
        return true;
    }

    public static int getWritePermissionFailCount(Context context) {
        return getShared(context).getInt(WRITE_FAIL_COUNT, 0);
    }

    public static int getCameraPermissionFailCount(Context context) {
        return getShared(context).getInt(CAMERA_FAIL_COUNT, 0);
    }

    /**
     * Counts one refusal of storage; with isDirectSend asks again.
     */
    public static void adjustWritePermissionFailCount(Activity context, PermissionActivity activity, int requestCode,
                                                      boolean isDirectSend) {
        getShared(context).edit().putInt(WRITE_FAIL_COUNT, getWritePermissionFailCount(context) + 1).apply();
        if (isDirectSend) {
            activity.haveGetPermissionForWrite(requestCode, true);
        }
    }

    /**
     * Counts one refusal of the camera; with isDirectSend asks again.
     */
    public static void adjustCameraPermissionFailCount(Activity context, PermissionActivity activity, int requestCode,
                                                       boolean isDirectSend) {
        getShared(context).edit().putInt(CAMERA_FAIL_COUNT, getCameraPermissionFailCount(context) + 1).apply();
        if (isDirectSend) {
            activity.haveGetPermissionForCamera(requestCode, true);
        }
    }

    /**
     * Opens the system settings page of this app.
     */
    public static void GoToSetting(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
