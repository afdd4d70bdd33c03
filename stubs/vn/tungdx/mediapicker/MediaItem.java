/*
 * Stand-in for the MediaPicker library (vn.tungdx.mediapicker); the real one is not available
 * here. One picked item: the Uri the system picker returned, and the file path behind it.
 */
package vn.tungdx.mediapicker;

import android.content.Context;
import android.net.Uri;

import com.syvolin.moutianshuiyinwang.utils.MyUriUtils;

public class MediaItem {

    private final Uri mUriOrigin;

    public MediaItem(Uri uriOrigin) {
        mUriOrigin = uriOrigin;
    }

    /**
     * The file path of the item, as MyUriUtils finds it for a file or content Uri; null when it
     * cannot be had.
     */
    public String getPathOrigin(Context context) {
        return MyUriUtils.getSYWPath(context, mUriOrigin);
    }
}
