package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.graphics.Bitmap;

import com.syvolin.moutianshuiyinwang.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the filter camera screen: the filter buttons' pictures and, at the same index, the
 * filter each one sets, and saving a shot.
 */
public class BaseCGEActivity extends Activity {

    protected int[] effectBackground = {
            R.drawable.filter_none, R.drawable.filter_bright, R.drawable.filter_gray,
            R.drawable.filter_warm, R.drawable.filter_cold
    };

    protected String[] effectConfigs = {
            "",
            "@adjust brightness 0.3",
            "@adjust saturation 0",
            "@adjust whitebalance 0.4 1",
            "@adjust whitebalance -0.4 1"
    };

    /** Writes the bitmap as a JPEG at path; false when it cannot be written. */
    public boolean saveCurrentBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
