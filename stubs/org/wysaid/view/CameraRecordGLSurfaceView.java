/*
 * Stand-in for the GPU filter library's recording view: recording creates its file and reports
 * back through the callbacks; no frames are encoded (see CameraGLSurfaceView).
 */
package org.wysaid.view;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;
import java.io.IOException;

/**
 * startRecording creates the file and its parent folders, keeps whether that worked as the
 * recording flag and reports it; endRecording always clears the flag.
 */
public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {

    public interface StartRecordingCallback {
        void startRecordingOver(boolean success);
    }

    public interface EndRecordingCallback {
        void endRecordingOK();
    }

    private boolean mIsRecording;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void startRecording(String filename, StartRecordingCallback callback) {
        boolean ok;
        try {
            File file = new File(filename);
            file.getParentFile().mkdirs();
            ok = file.exists() || file.createNewFile();
        } catch (IOException e) {
            ok = false;
        }
        mIsRecording = ok;
        if (callback != null) {
            callback.startRecordingOver(ok);
        }
    }

    public void endRecording(EndRecordingCallback callback) {
        mIsRecording = false;
        if (callback != null) {
            callback.endRecordingOK();
        }
    }
}
