/*
 * Stand-in for the GPU filter library's native frame recorder: it keeps the mask flip and the
 * native filter it is given; no frame is rendered here.
 */
package org.wysaid.nativePort;

public class CGEFrameRecorder {
    private float mMaskFlipX = 1.0f, mMaskFlipY = 1.0f;
    private long mNativeFilter;

    public void setMaskFlipScale(float x, float y) {
        mMaskFlipX = x;
        mMaskFlipY = y;
    }

    public void setNativeFilter(long filter) {
        mNativeFilter = filter;
    }

    public long getNativeFilter() {
        return mNativeFilter;
    }
}
