package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that shows a background picture and knows where the picture lies in it, so that
 * subclasses can turn touch points into picture pixels.
 */
public abstract class AbstractDrawView extends View {

    /** How the picture is sized: SCALE fits it into the view, keeping its proportions. */
    public enum SHOW_TYPE {
        SCALE
    }

    /** Where the sized picture sits: CENTER_CENTER centres it both ways. */
    public enum POSITION {
        CENTER_CENTER
    }

    protected Bitmap mBackgroundBitmap;
    protected SHOW_TYPE mShowType = SHOW_TYPE.SCALE;
    protected POSITION mPosition = POSITION.CENTER_CENTER;
    protected int mViewWidth;
    protected int mViewHeight;
    /** View pixels per picture pixel, and the view point of the picture's top left corner. */
    protected float mScale = 1f;
    protected float mLeft;
    protected float mTop;

    public AbstractDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewWidthHeight(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        computeShowRect();
        invalidate();
    }

    public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE showType, POSITION position) {
        mBackgroundBitmap = bitmap;
        mShowType = showType;
        mPosition = position;
        computeShowRect();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewWidthHeight(w, h);
    }

    protected void computeShowRect() {
        if (mBackgroundBitmap == null || mViewWidth <= 0 || mViewHeight <= 0) {
            return;
        }
        int bw = mBackgroundBitmap.getWidth();
        int bh = mBackgroundBitmap.getHeight();
        if (mShowType == SHOW_TYPE.SCALE) {
            mScale = Math.min((float) mViewWidth / bw, (float) mViewHeight / bh);
        }
        if (mPosition == POSITION.CENTER_CENTER) {
            mLeft = (mViewWidth - bw * mScale) / 2;
            mTop = (mViewHeight - bh * mScale) / 2;
        }
    }

    /** View x to picture x. */
    protected float toBitmapX(float x) {
        return (x - mLeft) / mScale;
    }

    /** View y to picture y. */
    protected float toBitmapY(float y) {
        return (y - mTop) / mScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackgroundBitmap != null) {
            canvas.drawBitmap(mBackgroundBitmap, null, new RectF(mLeft, mTop,
                    mLeft + mBackgroundBitmap.getWidth() * mScale, mTop + mBackgroundBitmap.getHeight() * mScale), null);
        }
    }
}
