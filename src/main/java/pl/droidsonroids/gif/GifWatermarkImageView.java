package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.syvolin.moutianshuiyinwang.ui.view.ImgWaterMarkImageView;

/**
 * The watermark overlay for any watermark drawable, a GifDrawable included: the view is the
 * drawable's callback, so a GIF's frame changes redraw the overlay and its frames play.
 */
public class GifWatermarkImageView extends ImgWaterMarkImageView {

    public GifWatermarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWaterMarkDrawable(Drawable drawable) {
        Drawable old = getWaterMarkDrawable();
        if (old != null && old != drawable) {
            old.setCallback(null);
            unscheduleDrawable(old);
        }
        if (drawable != null) {
            drawable.setCallback(this);
        }
        super.setWaterMarkDrawable(drawable);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == getWaterMarkDrawable() || super.verifyDrawable(who);
    }

    /**
     * The drawable is drawn moved, scaled and rotated, so its own bounds say nothing about the
     * area to redraw: the whole view is redrawn.
     */
    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == getWaterMarkDrawable()) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }
}
