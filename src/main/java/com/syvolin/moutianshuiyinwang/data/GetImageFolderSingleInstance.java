package com.syvolin.moutianshuiyinwang.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The pictures on the device's storage and the folders that hold them. The external storage
 * directory and the app's own external files directory are scanned for picture files (hidden
 * folders skipped); the pictures are kept newest first and grouped by folder, the folders in the
 * order of their newest picture.
 */
public class GetImageFolderSingleInstance {
    private static GetImageFolderSingleInstance myInstance;
    private static volatile boolean finishFlag = false;

    private Context mContext;
    private volatile ArrayList<File> mImgListFile = new ArrayList<File>();
    private volatile ArrayList<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

    /**
     * Scans on the first call, and again when called with another application (a new process).
     */
    public static synchronized GetImageFolderSingleInstance Instance(Context context) {
        Context app = context.getApplicationContext();
        if (myInstance == null || myInstance.mContext != app) {
            myInstance = new GetImageFolderSingleInstance();
            myInstance.mContext = app;
            myInstance.flashInit();
        }
        return myInstance;
    }

    /**
     * Whether the last scan has finished.
     */
    public static boolean getFinishFlag() {
        return finishFlag;
    }

    /**
     * All pictures, newest first.
     */
    public ArrayList<File> getImgListFile() {
        return mImgListFile;
    }

    public ArrayList<ImageFloder> getImageFolderArrayList() {
        return mImageFloders;
    }

    /**
     * Scans the storage again. The lists are replaced when the scan ends, never changed in place.
     */
    public synchronized void flashInit() {
        finishFlag = false;
        ArrayList<File> images = new ArrayList<File>();
        HashSet<String> visited = new HashSet<String>();
        scanDir(Environment.getExternalStorageDirectory(), images, visited);
        File appDir = mContext.getExternalFilesDir(null);
        if (appDir != null) {
            scanDir(appDir, images, visited);
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        LinkedHashMap<String, ImageFloder> floders = new LinkedHashMap<String, ImageFloder>();
        for (File image : images) {
            String dir = image.getParentFile().getAbsolutePath();
            ImageFloder floder = floders.get(dir);
            if (floder == null) {
                floder = new ImageFloder();
                floder.setDir(dir);
                floder.setFirstImagePath(image.getAbsolutePath());
                floders.put(dir, floder);
            }
            floder.setCount(floder.getCount() + 1);
        }
        mImgListFile = images;
        mImageFloders = new ArrayList<ImageFloder>(floders.values());
        finishFlag = true;
    }

    private void scanDir(File dir, ArrayList<File> images, HashSet<String> visited) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        try {
            if (!visited.add(dir.getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    scanDir(file, images, visited);
                }
            } else if (isPictureFile(file)) {
                images.add(file);
            }
        }
    }

    /**
     * A visible .jpg, .jpeg, .png or .gif file (any case).
     */
    public static boolean isPictureFile(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        return file.isFile() && !name.startsWith(".") && (name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".png") || name.endsWith(".gif"));
    }
}
