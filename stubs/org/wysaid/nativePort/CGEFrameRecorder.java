/*
 * Stand-in for the GPU filter library's native frame recorder: no frame is rendered here, so the
 * mask flip and the native filter it is given are not kept.
 */
package org.wysaid.nativePort;

public class CGEFrameRecorder {

    public void setMaskFlipScale(float x, float y) {
    }

    public void setNativeFilter(long filter) {
    }
}
