/*
 * Stand-in for the android-gif-drawable library's GifImageView: a plain ImageView. A GifDrawable
 * set on it plays, since the drawable schedules its own frames through the view. The real one is
 * not available here.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
