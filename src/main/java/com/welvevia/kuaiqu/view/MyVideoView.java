/*
 * Records the pixel size of the video once the player is prepared, so callers can read it and size
 * the view with setVideoScale. The constructor installs the recording listener, setVideoPath
 * zeroes the size, and any listener set later is wrapped so the recording runs before it.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView whose size the screen sets, in pixels, and which tells the size of the video it
 * has prepared (0 until then).
 */
public class MyVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing null still installs the wrapper, so the size is recorded even when nothing else
        // listens.
        setOnPreparedListener(null);
    }

    public void setVideoScale(int width, int height) {
        // getLayoutParams is null until the view has layout params, so call this only after
        // inflation or after adding the view to a parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public void setVideoPath(String path) {
        mVideoWidth = 0;
        mVideoHeight = 0;
        super.setVideoPath(path);
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }
}
