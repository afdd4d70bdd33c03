/*
 * Tests RepaintImageActivity: loading a picture, painting a mask over a mark on a
 * PaintMatMaskDrawView, filling it, and saving a PNG. setUp writes a 60x40 grey picture with a red
 * square and grants storage. open() feeds that picture's path back the way the picker's result
 * does. at(), shot() and pixel() map picture coordinates to view pixels so tests can check what is
 * drawn, and near() compares colours within a tolerance. Saving finishes asynchronously, so
 * waitFor alternates looper time and real time until a toast appears. The warm dialog count and
 * the trial save count are read back through MyConfig.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.model.SYWUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Removing a picture watermark: open, pick, pen size, paint and fill, save with its trials. */
@RunWith(RobolectricTestRunner.class)
public class RepaintTest {
    private static final int GREY = Color.rgb(128, 128, 128);
    private File picture;

    @Before
    public void setUp() throws Exception {
        TestServer.ensure();
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestServer.STORAGE);
        // a grey 60x40 picture with a red 20x20 mark in its middle
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red square covers x 20 to 39 and y 10 to 29, so its centre is (30, 20).
        new Canvas(b).drawRect(20, 10, 40, 30, red);
        picture = new File(Environment.getExternalStorageDirectory(), "DCIM/mark.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 60 rounds of 100 ms looper time plus 30 ms real sleep, about 6 s looper and
        // 1.8 s real time at most, and then reports the condition's final value.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(30);
        }
        return done.getAsBoolean();
    }

    /** Opens the screen; with load, presses "select picture" and answers as the picker does. */
    private RepaintImageActivity open(boolean load) {
        RepaintImageActivity a = Robolectric.buildActivity(RepaintImageActivity.class).setup().get();
        idle(100);
        if (!load) {
            return a;
        }
        a.findViewById(R.id.select_picture_inpaint).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // Result code 1 is what the picker finishes with for the repaint tag.
        shadowOf(a).receiveResult(req, 1, new Intent().putExtra("image_path", picture.getAbsolutePath()));
        idle(100);
        return a;
    }

    /** View point of a picture point (60x40 picture scaled into the view and centred). */
    private static float[] at(View v, float px, float py) {
        // The picture is scaled by the smaller of the two ratios and centred. For example, a
        // 480x800 view gives s = min(8, 20) = 8, a 480x320 picture and a top offset of (800 - 320)
        // / 2 = 240, so picture point (30, 20) lands at view (240, 400).
        float s = Math.min(v.getWidth() / 60f, v.getHeight() / 40f);
        return new float[]{(v.getWidth() - 60 * s) / 2 + px * s, (v.getHeight() - 40 * s) / 2 + py * s};
    }

    private static boolean near(int c, int e) {
        // Sums the red, green and blue differences and ignores alpha, so a sum under 48 counts as
        // the same colour.
        return Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.green(c) - Color.green(e)) + Math.abs(Color.blue(c) - Color.blue(e)) < 48;
    }

    private static int pixel(View v, Bitmap b, float px, float py) {
        float[] p = at(v, px, py);
        // Coordinates are truncated to whole pixels; points such as y = -1 or 41 fall inside the
        // view but outside the picture.
        return b.getPixel((int) p[0], (int) p[1]);
    }

    private static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void tileOpensScreenWarmDialogOnFirstFourOpens() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle(300);
        main.findViewById(R.id.remove_image_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RepaintImageActivity.class.getName(), next.getComponent().getClassName());
        for (int i = 1; i <= 5; i++) {
            ShadowDialog.reset();
            Robolectric.buildActivity(RepaintImageActivity.class, next).setup();
            idle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            // The warm dialog shows on the first four opens and not on the fifth.
            if (i <= 4) {
                assertTrue(d.isShowing());
                assertEquals(main.getString(R.string.warm_title), ((TextView) d.findViewById(R.id.app_quit_title)).getText().toString());
                d.findViewById(R.id.app_quit_back).performClick();
                assertFalse(d.isShowing());
            } else {
                assertEquals(null, d);
            }
        }
        // The stored count stays at 4 after the fifth open.
        assertEquals(4, MyConfig.getInpaintOpenTime(main));
    }

    @Test
    public void pickerResultShownScaledAndCentred() {
        RepaintImageActivity a = open(false);
        a.findViewById(R.id.select_picture_inpaint).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("repaint_activity", req.getStringExtra("activity_tag"));
        SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class, req).setup().get();
        idle(200);
        ((GridView) picker.findViewById(R.id.id_gridView)).getChildAt(0).performClick();
        picker.findViewById(R.id.picture_sure).performClick();
        shadowOf(a).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(100);

        View v = a.findViewById(R.id.paintMat);
        Bitmap b = shot(v);
        // A top edge more than 20 px down means the width limits the scale and the picture is
        // centred vertically.
        assertTrue(at(v, 0, 0)[1] > 20); // fills the width, centred in the height
        assertEquals(0, Color.alpha(pixel(v, b, 5, -1)));
        assertEquals(0, Color.alpha(pixel(v, b, 5, 41)));
        // Sampling half a pixel inside each edge keeps rounding from landing on the transparent
        // margin.
        assertTrue(near(pixel(v, b, 5, 0.5f), GREY) && near(pixel(v, b, 5, 39.5f), GREY));
        assertTrue(near(pixel(v, b, 0.5f, 20), GREY) && near(pixel(v, b, 59.5f, 20), GREY));
        assertTrue(near(pixel(v, b, 30, 20), Color.RED));
    }

    @Test
    public void penButtonTogglesSliderWhichSetsPenSize() {
        RepaintImageActivity a = open(false);
        SeekBar slider = a.findViewById(R.id.pensize_seekbar);
        PaintMatMaskDrawView v = a.findViewById(R.id.paintMat);
        assertEquals(View.INVISIBLE, slider.getVisibility());
        a.findViewById(R.id.penSize).performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The slider opens at the view's current pen size, and moving it sets that size.
        assertEquals(v.getPenSize(), slider.getProgress());
        slider.setProgress(70);
        assertEquals(70, v.getPenSize());
        a.findViewById(R.id.penSize).performClick();
        assertEquals(View.INVISIBLE, slider.getVisibility());
    }

    /** One stroke, row after row, over the mark and a margin around it. */
    private static void paintOverMark(View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            // (i + 1) % 4 < 2 gives x = 16, 44, 44, 16, 16, 44, … while y = 6 + 3 * (i / 2) steps
            // 6, 6, 9, 9, … up to 36 at i = 21. The result is a zigzag that sweeps rows 6 to 36
            // from x 16 to 44, covering the mark and a margin around it.
            float[] p = at(v, (i + 1) % 4 < 2 ? 16 : 44, 6 + 3 * (i / 2));
            // One DOWN, twenty MOVEs and one UP make a single stroke; each event is 1 ms after the
            // last, with the same down time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, p[0], p[1], 0));
        }
    }

    @Test
    public void paintingOverMarkAndSureFillsItFromAround() {
        RepaintImageActivity a = open(true);
        View v = a.findViewById(R.id.paintMat);
        paintOverMark(v);
        Bitmap painted = shot(v);
        // Point (17, 7) lies on the stroke but outside the mark, so it is grey before painting and
        // differs after.
        assertFalse(near(pixel(v, painted, 17, 7), GREY)); // the stroke shows on screen
        a.findViewById(R.id.sure).performClick();
        Bitmap done = shot(v);
        // Samples every third pixel over x 18 to 41 and y 8 to 31, the mark plus a 2 px margin,
        // all of which must be close to grey after the fill.
        for (int x = 18; x < 42; x += 3) {
            for (int y = 8; y < 32; y += 3) {
                assertTrue(x + "," + y, near(pixel(v, done, x, y), GREY));
            }
        }
    }

    private static File[] saved() {
        File[] f = new File(AllConstanceData.getNamePath(AllConstanceData.PicturePathName)).listFiles((d, n) -> n.endsWith(".png"));
        // listFiles returns null when the folder does not exist, so that case counts as no saved
        // files.
        return f == null ? new File[0] : f;
    }

    @Test
    public void threeTrialSavesWriteTheCleanedPngThenLoginIsNeeded() throws Exception {
        RepaintImageActivity a = open(true);
        paintOverMark(a.findViewById(R.id.paintMat));
        a.findViewById(R.id.sure).performClick();
        for (int n = 1; n <= 3; n++) {
            ShadowToast.reset();
            a.findViewById(R.id.save_inpaint).performClick();
            // Each of the three trial saves announces its number and adds one more PNG.
            assertEquals("您有3次去图片水印机会，这是第" + n + "次试用", ShadowToast.getTextOfLatestToast());
            assertTrue(waitFor(() -> ShadowToast.showedToast("保存成功！")));
            Dialog wait = ShadowDialog.getLatestDialog();
            // The progress dialog was shown with this message and has closed by the time the
            // success toast appears.
            assertEquals("正在保存，请稍等!", shadowOf((ProgressDialog) wait).getMessage().toString());
            assertFalse(wait.isShowing());
            assertEquals(n, saved().length);
        }
        Bitmap png = BitmapFactory.decodeFile(saved()[0].getAbsolutePath());
        // Reading pixel (30, 20) assumes the PNG keeps the picture's 60x40 size; the mark's
        // centre, its corner at (21, 11) and an untouched point must all be grey.
        assertTrue(near(png.getPixel(30, 20), GREY) && near(png.getPixel(21, 11), GREY) && near(png.getPixel(5, 5), GREY));

        // the fourth save is no trial: logged out, it is refused and writes nothing
        ShadowToast.reset();
        a.findViewById(R.id.save_inpaint).performClick();
        idle(500);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(3, saved().length);
        // The refused save leaves the trial count at 3.
        assertEquals(3, MyConfig.getRepaintPictureSaveCount(a));
    }
}
