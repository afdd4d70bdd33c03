package com.syvolin.moutianshuiyinwang.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Watermark bitmaps and picture files. Alpha values are opacities in percent (0 to 100), as
 * MyConfig stores them.
 */
public class ImageUtil {

    /** Text size of the text watermark, in dp. */
    public static final int WATERMARK_TEXT_SIZE_DP = 30;

    /**
     * The text watermark: each line of text ("\n" separates lines) centred, in the colour and
     * typeface, with the shadow {radius, dx, dy, colour} (ignored when shorter than 4 values),
     * on the background colour, at WATERMARK_TEXT_SIZE_DP for the given dpi; then made alpha
     * percent opaque. With a base bitmap, the text is centred on a copy of it instead (the base
     * is the background and keeps its size).
     */
    public static Bitmap createBitmapFromBitmap(int color, int bgColor, float[] shadow, String text, int alpha,
                                                Typeface typeface, Bitmap base, int dpi) {
        float textSize = WATERMARK_TEXT_SIZE_DP * dpi / 160f;
        return drawTextBitmap(color, bgColor, shadow, text, alpha, typeface, base, textSize, true);
    }

    /**
     * The same text watermark for videos: the font size is given in pixels, and drawBackground
     * says whether the background colour is filled.
     */
    public static Bitmap createVideoBitmapFromBitmap(int color, int bgColor, float[] shadow, String text, int alpha,
                                                     Typeface typeface, Bitmap base, float fontSize, boolean drawBackground) {
        return drawTextBitmap(color, bgColor, shadow, text, alpha, typeface, base, fontSize, drawBackground);
    }

    private static Bitmap drawTextBitmap(int color, int bgColor, float[] shadow, String text, int alpha,
                                         Typeface typeface, Bitmap base, float textSize, boolean drawBackground) {
        if (text == null) {
            text = "";
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        float shadowExtent = 0;
        if (shadow != null && shadow.length >= 4) {
            paint.setShadowLayer(shadow[0], shadow[1], shadow[2], (int) shadow[3]);
            shadowExtent = shadow[0] + Math.max(Math.abs(shadow[1]), Math.abs(shadow[2]));
        }

        String[] lines = text.split("\n", -1);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        float textHeight = lineHeight * lines.length;
        int padding = (int) Math.ceil(shadowExtent + textSize * 0.1f);

        Bitmap bitmap;
        if (base != null && !base.isRecycled()) {
            bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            int w = Math.max(1, (int) Math.ceil(textWidth) + 2 * padding);
            int h = Math.max(1, (int) Math.ceil(textHeight) + 2 * padding);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (drawBackground) {
                bitmap.eraseColor(bgColor);
            }
        }
        Canvas canvas = new Canvas(bitmap);
        float x = bitmap.getWidth() / 2f;
        float y = (bitmap.getHeight() - textHeight) / 2f - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
        return getTransparentBitmap(bitmap, alpha);
    }

    /**
     * A copy of the bitmap whose every pixel's alpha is multiplied by alpha/100 (alpha is clamped
     * to 0..100), so transparent parts stay transparent. Returns null for a null bitmap.
     */
    public static Bitmap getTransparentBitmap(Bitmap src, int alpha) {
        if (src == null) {
            return null;
        }
        alpha = Math.max(0, Math.min(100, alpha));
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int a = (pixels[i] >>> 24) * alpha / 100;
            pixels[i] = (a << 24) | (pixels[i] & 0x00FFFFFF);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Asks the media scanner to add the file at path, so galleries show it.
     */
    public static void fileScan(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    /**
     * Writes the picture at src as the PNG dir/name (dir is created, an existing file replaced).
     * Throws IOException when src cannot be decoded or the PNG cannot be written.
     */
    public static void generateJPGFileToPngFile(String src, String dir, String name) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            throw new IOException("cannot decode picture: " + src);
        }
        new File(dir).mkdirs();
        boolean saved = savePng(bitmap, new File(dir, name).getPath());
        bitmap.recycle();
        if (!saved) {
            throw new IOException("cannot write png: " + name);
        }
    }

    /**
     * Writes bitmap as a PNG to path; a failed write leaves no file.
     */
    public static boolean savePng(Bitmap bitmap, String path) {
        boolean ok;
        try (FileOutputStream out = new FileOutputStream(path)) {
            ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ok = false;
        }
        if (!ok) {
            new File(path).delete();
        }
        return ok;
    }
}
