package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /** revitionImageSize halves the picture until neither side is longer than this. */
    public static final int MAX_IMAGE_SIDE = 1280;
    /** The blurred background is made at 1/BLUR_SCALE of the screen size and shown stretched. */
    private static final int BLUR_SCALE = 8;
    private static final int BLUR_RADIUS = 4;

    /**
     * A blurred background for the screen: the picture centre-cropped to the screen's shape at
     * 1/8 of its size, then box-blurred. Returns null for a null picture.
     */
    public static Bitmap blur(Context context, Bitmap src, int screenWidth, int screenHeight) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return null;
        }
        int w = Math.max(1, screenWidth / BLUR_SCALE);
        int h = Math.max(1, screenHeight / BLUR_SCALE);
        float scale = Math.max(w * 1.0f / src.getWidth(), h * 1.0f / src.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((w - src.getWidth() * scale) / 2, (h - src.getHeight() * scale) / 2);
        Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, 1, w, BLUR_RADIUS);//横向
        boxBlur(tmp, pixels, h, w, w, 1, BLUR_RADIUS);//纵向
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /**
     * One blur pass along lines: `lines` lines of `len` pixels; a pixel's neighbour along the line
     * is `step` away and the next line starts `lineStep` further. Edges repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
        int n = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(len - 1, Math.max(0, i + k));
                    int c = in[base + j * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                out[base + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /**
     * Decodes the picture at path, halved as often as needed so that neither side exceeds
     * MAX_IMAGE_SIDE. Throws IOException when the file cannot be decoded.
     */
    public static Bitmap revitionImageSize(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("cannot decode picture: " + path);
        }
        int sample = 1;
        while (options.outWidth / sample > MAX_IMAGE_SIDE || options.outHeight / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode picture: " + path);
        }
        return bitmap;
    }

    /**
     * Decodes a bitmap resource (a picture in res/drawable) from its raw stream, so it is not
     * scaled for the screen density.
     */
    public static Bitmap getBitmapDecodeStreamFromId(Context context, int resId) {
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
