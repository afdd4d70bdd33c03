/*
 * Stand-in for the GPU filter library's camera preview view. A plain device stand-in: it keeps
 * the settings it is given (filter, intensity, mask, flash, camera side, sizes) and answers a shot
 * with a plain bitmap of the preview size; it renders nothing and runs no GL thread.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.wysaid.camera.CameraInstance;
import org.wysaid.nativePort.CGEFrameRecorder;

public class CameraGLSurfaceView extends GLSurfaceView {

    public interface OnCreateCallback {
        void createOver(boolean success);
    }

    public interface SetMaskBitmapCallback {
        void setMaskOK(CGEFrameRecorder recorder);
    }

    public interface TakePictureCallback {
        void takePictureOK(Bitmap bmp);
    }

    protected CGEFrameRecorder mFrameRecorder = new CGEFrameRecorder();
    protected boolean mIsCameraBackForward = true;
    protected int mPreviewWidth = 640, mPreviewHeight = 480;
    private String mFilterConfig = "";
    private float mFilterIntensity = 1.0f;
    private Bitmap mMask;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private OnCreateCallback mOnCreateCallback;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void presetCameraForward(boolean isBackForward) {
        mIsCameraBackForward = isBackForward;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        mOnCreateCallback = callback;
    }

    public void presetRecordingSize(Camera.Size picture, Camera.Size preview) {
        if (preview != null) {
            mPreviewWidth = preview.width;
            mPreviewHeight = preview.height;
        }
    }

    public void switchCameraSizeSize(Camera.Size picture, Camera.Size preview) {
        presetRecordingSize(picture, preview);
    }

    /**
     * Only reports success to the create callback, on every call; GLSurfaceView's own onResume,
     * which restarts its render thread, is not called.
     */
    @Override
    public void onResume() {
        if (mOnCreateCallback != null) {
            mOnCreateCallback.createOver(true);
        }
    }

    /**
     * Does nothing, where GLSurfaceView.onPause pauses the render thread.
     */
    @Override
    public void onPause() {
    }

    /**
     * Runs the event on the UI thread through post, where GLSurfaceView runs queued events on its
     * render thread.
     */
    @Override
    public void queueEvent(Runnable r) {
        post(r);
    }

    public void release(Object callback) {
    }

    public void setFilterWithConfig(String config) {
        mFilterConfig = config;
    }

    public String getFilterConfig() {
        return mFilterConfig;
    }

    public void setFilterIntensity(float intensity) {
        mFilterIntensity = intensity;
    }

    public float getFilterIntensity() {
        return mFilterIntensity;
    }

    public void setMaskBitmap(Bitmap bmp, boolean shouldRecycle) {
        setMaskBitmap(bmp, shouldRecycle, null);
    }

    public void setMaskBitmap(Bitmap bmp, boolean shouldRecycle, SetMaskBitmapCallback callback) {
        mMask = bmp;
        if (callback != null) {
            callback.setMaskOK(mFrameRecorder);
        }
    }

    public boolean isUsingMask() {
        return mMask != null;
    }

    public void switchCamera() {
        mIsCameraBackForward = !mIsCameraBackForward;
    }

    public boolean isCameraBackForward() {
        return mIsCameraBackForward;
    }

    public void setFlashLightMode(String mode) {
        mFlashMode = mode;
    }

    public String getFlashLightMode() {
        return mFlashMode;
    }

    /**
     * The callback gets success and a null Camera at once, where Android's autoFocus hands it the
     * camera when focusing ends.
     */
    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
        if (callback != null) {
            callback.onAutoFocus(true, null);
        }
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    public CGEFrameRecorder getRecorder() {
        return mFrameRecorder;
    }

    /** A plain grey frame of the preview size stands for the shot. */
    public void takeShot(TakePictureCallback callback, boolean noMask) {
        Bitmap bmp = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        callback.takePictureOK(bmp);
    }
}
