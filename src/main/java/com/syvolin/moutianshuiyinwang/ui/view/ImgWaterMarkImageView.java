package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Overlay that draws one watermark drawable over the picture. The drawable is drawn at its
 * intrinsic size, centred on the centre point, scaled and rotated by the user's two-finger
 * gesture. One finger drags it; a tap inside it calls onTouchInTheWaterMark. Touches are taken
 * only while the view is editable.
 */
public class ImgWaterMarkImageView extends View {

    public interface OnWaterMarkViewTouchListener {
        void onTouchInTheWaterMark();

        void onWaterMarkViewTouchEvent(MotionEvent event);
    }

    /**
     * The box the transformed watermark covers, in view pixels: its size and its top left corner.
     * Example: a 100x50 watermark at scale 2, unrotated, centred at (300, 200) gives width 200,
     * height 100, min x 200, min y 150.
     */
    public float mViewWidth = 0;
    public float mViewHeight = 0;
    public float mViewMinX = 0;
    public float mViewMinY = 0;

    private Drawable mWaterMarkDrawable;
    private PointF mCenterPoint = new PointF();
    private float mScale = 1.0f;
    private float mDegree = 0;
    private int mFramePadding = 0;
    private boolean mEditable = false;
    private OnWaterMarkViewTouchListener mOnWaterMarkViewTouchListener;
    private Paint mFramePaint;

    private float mLastX;
    private float mLastY;
    private boolean mMoved;
    private float mStartDistance;
    private float mStartAngle;
    private float mStartScale;
    private float mStartDegree;
    private int mTouchSlop;

    public ImgWaterMarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnWaterMarkViewTouchListener(OnWaterMarkViewTouchListener listener) {
        mOnWaterMarkViewTouchListener = listener;
    }

    public void setWaterMarkDrawable(Drawable drawable) {
        mWaterMarkDrawable = drawable;
        updateViewRect();
        invalidate();
    }

    public Drawable getWaterMarkDrawable() {
        return mWaterMarkDrawable;
    }

    public void setCenterPoint(PointF point) {
        mCenterPoint.set(point.x, point.y);
        updateViewRect();
    }

    /**
     * A copy: changing it does not move the watermark until it is set back.
     */
    public PointF getCenterPoint() {
        return new PointF(mCenterPoint.x, mCenterPoint.y);
    }

    /**
     * The gap in pixels between the watermark and the frame drawn around it while editable.
     */
    public void setFramePadding(int padding) {
        mFramePadding = padding;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * The watermark's on-screen scale and rotation, times scale; no translation.
     */
    public Matrix getWaterMarkMatrix(float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(mScale * scale, mScale * scale);
        matrix.postRotate(mDegree);
        return matrix;
    }

    private int drawableWidth() {
        return Math.max(0, mWaterMarkDrawable.getIntrinsicWidth());
    }

    private int drawableHeight() {
        return Math.max(0, mWaterMarkDrawable.getIntrinsicHeight());
    }

    private void updateViewRect() {
        if (mWaterMarkDrawable == null) {
            mViewWidth = 0;
            mViewHeight = 0;
            mViewMinX = mCenterPoint.x;
            mViewMinY = mCenterPoint.y;
            return;
        }
        float w = drawableWidth();
        float h = drawableHeight();
        RectF rect = new RectF(-w / 2, -h / 2, w / 2, h / 2);
        getWaterMarkMatrix(1).mapRect(rect);
        mViewWidth = rect.width();
        mViewHeight = rect.height();
        mViewMinX = mCenterPoint.x + rect.left;
        mViewMinY = mCenterPoint.y + rect.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWaterMarkDrawable == null) {
            return;
        }
        int w = drawableWidth();
        int h = drawableHeight();
        mWaterMarkDrawable.setBounds(0, 0, w, h);
        canvas.save();
        canvas.translate(mCenterPoint.x, mCenterPoint.y);
        canvas.concat(getWaterMarkMatrix(1));
        canvas.translate(-w / 2f, -h / 2f);
        mWaterMarkDrawable.draw(canvas);
        if (mEditable) {
            mFramePaint.setStrokeWidth(2 / mScale);
            canvas.drawRect(-mFramePadding, -mFramePadding, w + mFramePadding, h + mFramePadding, mFramePaint);
        }
        canvas.restore();
    }

    /**
     * Whether (x, y) lies inside the watermark's frame, rotation included.
     */
    private boolean isInWaterMark(float x, float y) {
        if (mWaterMarkDrawable == null) {
            return false;
        }
        Matrix inverse = new Matrix();
        getWaterMarkMatrix(1).invert(inverse);
        float[] point = {x - mCenterPoint.x, y - mCenterPoint.y};
        inverse.mapPoints(point);
        float halfW = drawableWidth() / 2f + mFramePadding;
        float halfH = drawableHeight() / 2f + mFramePadding;
        return Math.abs(point[0]) <= halfW && Math.abs(point[1]) <= halfH;
    }

    private float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnWaterMarkViewTouchListener != null) {
            mOnWaterMarkViewTouchListener.onWaterMarkViewTouchEvent(event);
        }
        if (!mEditable || mWaterMarkDrawable == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isInWaterMark(event.getX(), event.getY())) {
                    return false;
                }
                mLastX = event.getX();
                mLastY = event.getY();
                mMoved = false;
                mStartDistance = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    mStartDistance = spacing(event);
                    mStartAngle = angle(event);
                    mStartScale = mScale;
                    mStartDegree = mDegree;
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && mStartDistance > 0) {
                    // Kept above a tenth, so the watermark can still be found and touched.
                    mScale = Math.max(0.1f, mStartScale * spacing(event) / mStartDistance);
                    mDegree = mStartDegree + angle(event) - mStartAngle;
                } else {
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    if (!mMoved && Math.hypot(dx, dy) < mTouchSlop) {
                        break;
                    }
                    mMoved = true;
                    // The centre stays on the view, so the watermark cannot leave the picture.
                    mCenterPoint.x = Math.max(0, Math.min(getWidth(), mCenterPoint.x + dx));
                    mCenterPoint.y = Math.max(0, Math.min(getHeight(), mCenterPoint.y + dy));
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                updateViewRect();
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down goes on dragging from where it is.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(stay);
                mLastY = event.getY(stay);
                mStartDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && mOnWaterMarkViewTouchListener != null) {
                    mOnWaterMarkViewTouchListener.onTouchInTheWaterMark();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
