// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): the real one loads the
// Android natives of the OpenCV SDK, which is not available here. This one loads OpenCV's native
// files through org.bytedeco's opencv package.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /**
     * Loads OpenCV's natives; false when they cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
}
