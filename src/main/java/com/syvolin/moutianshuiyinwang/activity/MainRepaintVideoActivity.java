package com.syvolin.moutianshuiyinwang.activity;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;

/**
 * Removes a watermark from a video: the rectangle (x, y, width, height, in the video's pixels) is
 * filled from the pixels around it (ffmpeg's delogo); otherwise the screen works as the crop
 * screen.
 */
public class MainRepaintVideoActivity extends CropVideoActivity {

    @Override
    protected int getTitleId() {
        return R.string.vt_title_repaint;
    }

    /**
     * delogo fills the rectangle from the ring of pixels around it, so the rectangle is kept one
     * pixel inside the frame's edge.
     */
    @Override
    protected String getFilter(int x, int y, int w, int h) {
        int left = Math.min(Math.max(x, 1), mFrameWidth - 2);
        int top = Math.min(Math.max(y, 1), mFrameHeight - 2);
        int right = Math.max(Math.min(x + w, mFrameWidth - 1), left + 1);
        int bottom = Math.max(Math.min(y + h, mFrameHeight - 1), top + 1);
        return "delogo=x=" + left + ":y=" + top + ":w=" + (right - left) + ":h=" + (bottom - top);
    }

    @Override
    protected String getFilePrefix() {
        return FileUtils.PREFIX_VIDEO_REPAINT;
    }
}
