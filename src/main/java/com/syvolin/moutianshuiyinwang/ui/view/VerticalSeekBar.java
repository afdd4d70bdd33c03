/*
 * Shows the stock SeekBar on its side by giving it swapped sizes: measure and size changes pass
 * width and height crossed, so the base class lays out a bar as long as the view is tall, and
 * drawing rotates the canvas to stand that bar upright. Touches bypass the base class. Each down,
 * move and up turns the finger's Y into progress through setProgress, while the vertical listener
 * hears only where a drag starts and stops.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn vertically: the bottom is 0 and the top is getMax(). Dragging sets the progress
 * (the SeekBar listener's onProgressChanged is called); the vertical listener hears the start and
 * the end of each drag.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnVerticalSeekBarChangeListener {
        void onStopTrackingTouch(SeekBar seekBar);

        void onStartTrackingTouch(SeekBar seekBar);
    }

    private OnVerticalSeekBarChangeListener mVerticalListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVerticalSeekBarChangeListener(OnVerticalSeekBarChangeListener listener) {
        mVerticalListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured a bar in crossed specs; crossing its result back makes the view
        // tall and narrow.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        // With the base class drawing along x, rotating by -90 and shifting by the height lays
        // that drawing along the view's column.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed from the (swapped) size, so it is placed again for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mVerticalListener != null) {
                    mVerticalListener.onStartTrackingTouch(this);
                }
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                if (mVerticalListener != null) {
                    mVerticalListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mVerticalListener != null) {
                    mVerticalListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void setProgressFromY(float y) {
        int h = getHeight() - getPaddingLeft() - getPaddingRight();
        if (h <= 0) {
            return;
        }
        // Left and right paddings run along the height after the swap. Example: height 300, no
        // padding, max 100 and y 75 give fraction 0.25 and progress 75; touches past either end
        // clamp to 0 or max.
        float fraction = (y - getPaddingLeft()) / h;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(getMax() - (int) (fraction * getMax()));
    }
}
