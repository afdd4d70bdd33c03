/*
 * Checks the geometry rules behind the blind watermark editor, using BlindEditorTest's static
 * helpers and its setup. setUp opens the editor on a wide and a tall picture, drags the watermark
 * off centre and records that centre as fractions of the overlay's size. The tests then switch the
 * preview, save, or reopen the editor with unusable watermark files. They compare the result with
 * those fractions or with the default text watermark's bitmap.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import pl.droidsonroids.gif.GifWatermarkImageView;

import static com.syvolin.moutianshuiyinwang.activity.BlindEditorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the blind editor's jobs: overlay fit and centre, save positions, fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class BlindEditorRulesTest {
    private BlindImgMainActivity act;
    private GifWatermarkImageView o;
    private View src;
    private float fx;
    private float fy;

    /** A 600x400 and a 300x500 picture (the tall one shown), the watermark dragged off the middle. */
    @Before
    public void setUp() throws Exception {
        // The other class's setUp fills the shared static app and dir fields and grants storage
        // permission, so it has to run before picture() or open().
        new BlindEditorTest().setUp();
        act = open(picture("wide.jpg", 600, 400, Color.BLUE), picture("tall.png", 300, 500, Color.RED));
        o = overlay(act);
        src = act.findViewById(R.id.imgview_src);
        // Dragging 30 right and 60 down from the centre puts the watermark below the middle, as
        // the fy > 0.6 check confirms. A kept relative centre can then be told apart from a reset
        // to the middle.
        drag(o, o.getCenterPoint().x, o.getCenterPoint().y, 30, 60);
        // The centre as fractions of the overlay, taken while the tall picture is shown, so the
        // overlay fits its height.
        fx = o.getCenterPoint().x / o.getWidth();
        fy = o.getCenterPoint().y / o.getHeight();
        assertTrue(fy > 0.6);
    }

    @Test
    public void overlayFitsEachPictureKeepingWatermarkSizeAndRelativeCentre() {
        PointF tallCentre = o.getCenterPoint();
        float w = o.mViewWidth;
        act.setPreviewView(0);
        idle(100);
        assertEquals(src.getWidth(), o.getWidth());
        // The 600x400 picture fits the preview width, so the overlay height is that width times
        // 400/600, truncated as the int cast does.
        assertEquals((int) (src.getWidth() * 400.0 / 600), o.getHeight());
        assertEquals(fx, o.getCenterPoint().x / o.getWidth(), 0.01);
        assertEquals(fy, o.getCenterPoint().y / o.getHeight(), 0.01);
        // mViewWidth is the watermark's drawn width, which must stay the same when the overlay is
        // resized for another picture.
        assertEquals(w, o.mViewWidth, 0.01);

        // Going back to the tall picture must restore the same pixel centre, within one pixel, not
        // just the same fraction.
        act.setPreviewView(1);
        idle(100);
        assertEquals(src.getHeight(), o.getHeight());
        assertEquals(tallCentre.x, o.getCenterPoint().x, 1);
        assertEquals(tallCentre.y, o.getCenterPoint().y, 1);
    }

    @Test
    public void savePositionsAreCarriedToEachPicturesOwnSize() throws Exception {
        saveAndWait(act, ".png");
        List<PointF> centres = ReflectionHelpers.getField(act, "m_pfImgMarkCenter");
        // Each zoom scale maps picture pixels to preview pixels, so a picture side times its scale
        // equals the fitted preview side.
        List<Double> scales = ReflectionHelpers.getField(act, "m_fImgZoomScale");
        // Saved centres are the fractions scaled to each picture's own pixels; for example fx 0.55
        // gives 330 on the 600-wide picture and 165 on the 300-wide one.
        assertEquals(fx * 600, centres.get(0).x, 0.5);
        assertEquals(fy * 400, centres.get(0).y, 0.5);
        assertEquals(fx * 300, centres.get(1).x, 0.5);
        assertEquals(fy * 500, centres.get(1).y, 0.5);
        assertEquals(src.getWidth(), 600 * scales.get(0), 0.5); // the wide one fits the width
        assertEquals(src.getHeight(), 500 * scales.get(1), 0.5); // the tall one the height
    }

    @Test
    public void unreadableWatermarkFilesFallBackToTextWatermark() throws Exception {
        String a = picture("a.jpg", 600, 400, Color.BLUE);
        Bitmap text = overlayBitmap(act);
        File bad = new File(dir, "bad.png");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not a picture".getBytes());
        out.close();
        // Each image-based watermark type, pointed at a file that does not decode, must produce
        // the same bitmap as the text watermark.
        for (int type : new int[]{MyConfig.WATERMARK_TYPE_PICTURE, MyConfig.WATERMARK_TYPE_STICK, MyConfig.WATERMARK_TYPE_TEMPLATE}) {
            MyConfig.setDefaultWatermarkWatermarkType(app, type);
            MyConfig.setDefaultWatermarkPath(app, bad.getPath());
            assertTrue("type " + type, overlayBitmap(open(a)).sameAs(text));
        }
        // A path to a file that does not exist falls back the same way; the type still set is the
        // loop's last one.
        MyConfig.setDefaultWatermarkPath(app, new File(dir, "gone.png").getPath());
        assertTrue(overlayBitmap(open(a)).sameAs(text));
        // The alpha slider remakes it the same way.
        MyConfig.setDefaultWatermarkWatermarkType(app, MyConfig.WATERMARK_TYPE_PICTURE);
        BlindImgMainActivity b = open(a);
        View seek = b.findViewById(R.id.verticalSeekBar);
        // A tap on the middle of the slider changes alpha, which rebuilds the watermark; with the
        // missing file it rebuilds the text watermark at the same width.
        drag(seek, seek.getWidth() / 2f, seek.getHeight() / 2f, 0, 0);
        assertEquals(text.getWidth(), overlayBitmap(b).getWidth());
    }
}
