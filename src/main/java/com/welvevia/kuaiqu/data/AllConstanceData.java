package com.welvevia.kuaiqu.data;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

public class AllConstanceData {
    public static String RootPathName="水印王";
    /**
     * Derived paths are relative names for getNamePath, such as "水印王/Image". They are computed
     * once at class load, so reassigning RootPathName later does not update them.
     */
    public static String VideoPathName=RootPathName+"/TempVideoThumbnail";
    public static String ImageTempPathName=RootPathName+"/Image";
    public static String APP_TAG="水印王";
    /**
     * True only for MEDIA_MOUNTED. A read-only mount counts as false.
     */
    public static boolean isExternalStorageMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /**
     * Returns an absolute path. On Q and above with mounted storage, namePath goes under the
     * app-specific external files directory. Otherwise it goes under the shared external storage
     * root.
     */
    public static String getNamePath(String namePath) {
        File tmpFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (isExternalStorageMounted()) {
                // Scoped storage: resolve the app-specific directory through the application singleton
                try {
                    // Looked up by class name at runtime. If that class or its static getInstance
                    // is missing, every call falls into the catch.
                    Class<?> appLocalClassObj =Class.forName("com.syvolin.moutianshuiyinwang.application.MyApplication");
                    Method getInstanceMethod=appLocalClassObj.getDeclaredMethod("getInstance");
                    Application mApplication= (Application) getInstanceMethod.invoke(null);
                    tmpFile = new File(mApplication.getApplicationContext().getExternalFilesDir(null) , namePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure namePath is dropped, and the result is not under external
                    // storage.
                    tmpFile = new File("");
                }
            } else {
                tmpFile = new File(Environment.getExternalStorageDirectory(), namePath);
            }
        } else {
            tmpFile = new File(Environment.getExternalStorageDirectory(), namePath);
        }
        return tmpFile.getAbsolutePath();
    }
}
