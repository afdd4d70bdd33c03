/*
 * Stand-in for the camera part of the GPU filter library (android-gpuimage-plus), whose native
 * code cannot be had here. It is a plain device stand-in: the sizes come from Android's own
 * Camera API (on Robolectric, its camera shadow plays the device); nothing is filtered.
 */
package org.wysaid.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraInstance {
    private static CameraInstance sInstance;
    private Camera mCamera;

    public static synchronized CameraInstance getInstance() {
        if (sInstance == null) {
            sInstance = new CameraInstance();
        }
        return sInstance;
    }

    private Camera.Parameters parameters() {
        try {
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            return mCamera == null ? null : mCamera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public List<Camera.Size> getAllSupportedPictureSize() {
        Camera.Parameters p = parameters();
        List<Camera.Size> sizes = p == null ? null : p.getSupportedPictureSizes();
        return sizes == null ? Collections.<Camera.Size>emptyList() : sizes;
    }

    public List<Camera.Size> getAllSupportedPreviewSize() {
        Camera.Parameters p = parameters();
        List<Camera.Size> sizes = p == null ? null : p.getSupportedPreviewSizes();
        return sizes == null ? Collections.<Camera.Size>emptyList() : sizes;
    }

    public ArrayList<String> getAllSupportedSizeListString() {
        ArrayList<String> list = new ArrayList<String>();
        for (Camera.Size s : getAllSupportedPictureSize()) {
            list.add(s.width + "x" + s.height);
        }
        return list;
    }

    /** The preview size whose aspect ratio is nearest the picture's, the larger one on a tie. */
    public Camera.Size calculatePerfectSizeForPreview(Camera.Size picture, List<Camera.Size> previews) {
        Camera.Size best = null;
        double want = (double) picture.width / picture.height;
        for (Camera.Size s : previews) {
            if (best == null) {
                best = s;
                continue;
            }
            double d = Math.abs((double) s.width / s.height - want);
            double bd = Math.abs((double) best.width / best.height - want);
            if (d < bd || (d == bd && s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best;
    }

    public void setFocusMode(String focusMode) {
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
