/*
 * Lets the user paint over a picture and then fill the painted parts from their surroundings.
 * setBackgroundBitmap turns the bitmap into a BGR Mat and an empty one-channel mask of the same
 * size. Each touch is mapped into picture coordinates through toBitmapX and toBitmapY, added as a
 * translucent red stroke for display, and drawn as the same line into the mask. pressDealMat
 * inpaints the masked pixels, replaces the shown bitmap and clears the mask and strokes;
 * pressSaveMat writes the current Mat to a PNG file and passes it to the media scan.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a picture; the user's strokes (pen size in view pixels) are drawn over it and into a
 * mask of the picture's size. pressDealMat fills the masked pixels from their surroundings
 * (OpenCV inpainting) and pressSaveMat writes the result as a PNG.
 */
public class PaintMatMaskDrawView extends AbstractDrawView {

    /**
     * Radius, in picture pixels, of the neighbourhood the Telea inpainting uses around each masked
     * pixel.
     */
    private static final int INPAINT_RADIUS = 5;

    /**
     * Pen width in view pixels; it is divided by mScale when a stroke starts.
     */
    private int mPenSize = 30;
    /** The picture being worked on (BGR) and the mask of the painted pixels (255 = painted). */
    private Mat mSrcMat;
    private Mat mMaskMat;
    /** Strokes for display, in picture pixels. */
    private final ArrayList<Pair<Path, Paint>> mStrokes = new ArrayList<Pair<Path, Paint>>();
    /**
     * End of the last segment drawn into the mask; null after ACTION_UP, so a move with no new
     * down adds nothing.
     */
    private Point mLastPoint;

    public PaintMatMaskDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPenSize(int penSize) {
        mPenSize = penSize;
    }

    public int getPenSize() {
        return mPenSize;
    }

    @Override
    public synchronized void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE showType, POSITION position) {
        // OpenCV's native libraries must be loaded before any Mat is created below.
        OpenCVLoader.initDebug();
        // Strokes belong to the previous picture, so they are dropped.
        mStrokes.clear();
        if (bitmap == null) {
            mSrcMat = null;
            mMaskMat = null;
        } else {
            mSrcMat = bitmapToMat(bitmap);
            // Mat.zeros takes rows before columns, so height comes first; 0 means unpainted.
            mMaskMat = Mat.zeros(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC1);
        }
        super.setBackgroundBitmap(bitmap, showType, position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture there is no mask, so the touch is not consumed.
        if (mMaskMat == null) {
            return false;
        }
        Point point = new Point(toBitmapX(event.getX()), toBitmapY(event.getY()));
        // Keeps the pen the same size on screen at any zoom: pen 30 at scale 0.5 gives 60 picture
        // pixels; at scale 40 it gives 0.75, raised to 1.
        float width = Math.max(1f, mPenSize / mScale);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo((float) point.x, (float) point.y);
                // A zero-length segment makes a single tap show as a round dot.
                path.lineTo((float) point.x, (float) point.y);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0x80FF0000);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(width);
                mStrokes.add(new Pair<Path, Paint>(path, paint));
                // The rounded stroke width makes the mask cover what the user sees.
                Imgproc.line(mMaskMat, point, point, new Scalar(255), Math.round(width));
                mLastPoint = point;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mLastPoint == null || mStrokes.isEmpty()) {
                    return true;
                }
                Pair<Path, Paint> stroke = mStrokes.get(mStrokes.size() - 1);
                stroke.first.lineTo((float) point.x, (float) point.y);
                // Uses the width stored with the stroke, so a setPenSize call in the middle of a
                // stroke does not change its thickness.
                Imgproc.line(mMaskMat, mLastPoint, point, new Scalar(255), Math.round(stroke.second.getStrokeWidth()));
                mLastPoint = event.getAction() == MotionEvent.ACTION_UP ? null : point;
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Strokes are kept in picture pixels; translating and then scaling maps them onto the
        // view, and save/restore leaves the canvas as it was.
        canvas.translate(mLeft, mTop);
        canvas.scale(mScale, mScale);
        for (Pair<Path, Paint> stroke : mStrokes) {
            canvas.drawPath(stroke.first, stroke.second);
        }
        canvas.restore();
    }

    /** Fills the painted pixels from around them; the result becomes the picture shown. */
    public synchronized void pressDealMat() {
        if (mSrcMat == null) {
            return;
        }
        // Skips the inpaint when nothing was painted; the strokes are still cleared below.
        if (Core.countNonZero(mMaskMat) > 0) {
            Mat result = new Mat();
            Photo.inpaint(mSrcMat, mMaskMat, result, INPAINT_RADIUS, Photo.INPAINT_TELEA);
            // Later inpaints and saves start from this result, so edits add up.
            mSrcMat = result;
            mBackgroundBitmap = matToBitmap(result);
            // Clearing the mask keeps the filled area from being inpainted again on the next call.
            mMaskMat.setTo(new Scalar(0));
        }
        mStrokes.clear();
        invalidate();
    }

    /** Writes the current picture as a PNG into dir; false when there is none or it fails. */
    public synchronized boolean pressSaveMat(String dir) {
        if (mSrcMat == null) {
            return false;
        }
        File folder = new File(dir);
        // Checking exists first matters because mkdirs returns false for a folder that is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        String path = new File(folder, FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png")).getAbsolutePath();
        // imwrite expects BGR order, which is why the Mat is kept in BGR.
        if (!Imgcodecs.imwrite(path, mSrcMat)) {
            return false;
        }
        // Only a file that was written is passed to the media scan.
        ImageUtil.fileScan(getContext(), path);
        return true;
    }

    private static Mat bitmapToMat(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bgr = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            // An ARGB int holds blue in its low byte, green next and red above; the byte cast
            // keeps those 8 bits and alpha is dropped. Example: 0xFF112233 gives 0x33, 0x22, 0x11.
            bgr[i * 3] = (byte) pixels[i];
            bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC3);
        mat.put(0, 0, bgr);
        return mat;
    }

    private static Bitmap matToBitmap(Mat mat) {
        int w = mat.cols();
        int h = mat.rows();
        byte[] bgr = new byte[w * h * 3];
        mat.get(0, 0, bgr);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // The reverse: alpha is set to 255, and & 0xFF undoes the sign extension of bytes
            // above 127.
            pixels[i] = 0xFF000000 | (bgr[i * 3 + 2] & 0xFF) << 16 | (bgr[i * 3 + 1] & 0xFF) << 8 | (bgr[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
