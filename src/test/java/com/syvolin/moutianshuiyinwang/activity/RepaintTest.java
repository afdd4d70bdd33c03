package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.shadows.ShadowActivity;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a grey 60x40 picture with a red 20x20 mark in its middle
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        for (int x = 20; x < 40; x++) {
            for (int y = 10; y < 30; y++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        picture = new File(dir, "mark.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private static RepaintImageActivity open() {
        RepaintImageActivity a = Robolectric.buildActivity(RepaintImageActivity.class).setup().get();
        idle(100);
        return a;
    }

    /** Presses "select picture" and answers the picker's request with the given result. */
    private static void pickResult(RepaintImageActivity a, int code, Intent result) {
        a.findViewById(R.id.select_picture_inpaint).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, code, result);
        idle(100);
    }

    private static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** View point of a picture point (60x40 picture scaled into the view and centred). */
    private static float[] at(View v, float px, float py) {
        float s = Math.min(v.getWidth() / 60f, v.getHeight() / 40f);
        return new float[]{(v.getWidth() - 60 * s) / 2 + px * s, (v.getHeight() - 40 * s) / 2 + py * s};
    }

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    private static int pixel(View v, Bitmap b, float px, float py) {
        float[] p = at(v, px, py);
        return b.getPixel((int) p[0], (int) p[1]);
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
            if (i <= 4) {
                assertTrue(d.isShowing());
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.warm_title),
                        ((TextView) d.findViewById(R.id.app_quit_title)).getText().toString());
                d.findViewById(R.id.app_quit_back).performClick();
                assertFalse(d.isShowing());
            } else {
                assertEquals(null, d);
            }
        }
        assertEquals(5, MyConfig.getInpaintOpenTime(main));
    }

    @Test
    public void pickerResultShownScaledAndCentred() {
        RepaintImageActivity a = open();
        a.findViewById(R.id.select_picture_inpaint).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectOriginalPicturesActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals("repaint_activity", req.intent.getStringExtra("activity_tag"));
        SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class, req.intent).setup().get();
        idle(200);
        GridView grid = picker.findViewById(R.id.id_gridView);
        grid.getChildAt(0).performClick();
        picker.findViewById(R.id.picture_sure).performClick();
        shadowOf(a).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(100);

        View v = a.findViewById(R.id.paintMat);
        Bitmap b = shot(v);
        System.out.println("VIEW " + v.getWidth() + "x" + v.getHeight());
        int col = (int) at(v, 5, 0)[0];
        int top = -1, bottom = -1;
        for (int y = 0; y < b.getHeight(); y++) {
            if (Color.alpha(b.getPixel(col, y)) != 0) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        float s = Math.min(v.getWidth() / 60f, v.getHeight() / 40f);
        System.out.println("TOP " + top + " BOTTOM " + bottom + " s " + s);
        assertEquals(40 * s, bottom - top + 1, 2);
        assertEquals(top, v.getHeight() - 1 - bottom, 2);
        assertTrue(near(pixel(v, b, 1, 20), GREY));
        assertTrue(near(pixel(v, b, 59, 20), GREY));
        assertTrue(near(pixel(v, b, 30, 20), Color.RED));
    }

    @Test
    public void penButtonTogglesSliderWhichSetsPenSize() {
        RepaintImageActivity a = open();
        SeekBar slider = a.findViewById(R.id.pensize_seekbar);
        PaintMatMaskDrawView v = a.findViewById(R.id.paintMat);
        assertEquals(View.INVISIBLE, slider.getVisibility());
        a.findViewById(R.id.penSize).performClick();
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(v.getPenSize(), slider.getProgress());
        slider.setProgress(70);
        assertEquals(70, v.getPenSize());
        a.findViewById(R.id.penSize).performClick();
        assertEquals(View.INVISIBLE, slider.getVisibility());
    }

    /** Paints rows over the mark, with a margin, in one stroke. */
    private static void paintOverMark(View v) {
        long t = SystemClock.uptimeMillis();
        float[] p = at(v, 16, 6);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int row = 6, i = 0; row <= 34; row += 3, i++) {
            float[] a = at(v, i % 2 == 0 ? 44 : 16, row);
            float[] b = at(v, i % 2 == 0 ? 44 : 16, row + 3);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * i + 1, MotionEvent.ACTION_MOVE, a[0], a[1], 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * i + 2, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    @Test
    public void paintingOverMarkAndSureFillsItFromAround() {
        RepaintImageActivity a = open();
        pickResult(a, 1, new Intent().putExtra("image_path", picture.getAbsolutePath()));
        View v = a.findViewById(R.id.paintMat);
        paintOverMark(v);
        Bitmap painted = shot(v);
        assertFalse(near(pixel(v, painted, 17, 7), GREY)); // the stroke shows on screen
        assertTrue(near(pixel(v, painted, 5, 5), GREY));
        a.findViewById(R.id.sure).performClick();
        Bitmap done = shot(v);
        for (int x = 18; x < 42; x += 3) {
            for (int y = 8; y < 32; y += 3) {
                assertTrue(x + "," + y, near(pixel(v, done, x, y), GREY));
            }
        }
    }

    private static File[] saved() {
        File[] files = new File(AllConstanceData.getNamePath(AllConstanceData.PicturePathName))
                .listFiles((d, n) -> n.endsWith(".png"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void firstSaveIsATrialAndWritesTheCleanedPng() {
        RepaintImageActivity a = open();
        pickResult(a, 1, new Intent().putExtra("image_path", picture.getAbsolutePath()));
        View v = a.findViewById(R.id.paintMat);
        paintOverMark(v);
        a.findViewById(R.id.sure).performClick();
        ShadowToast.reset();
        a.findViewById(R.id.save_inpaint).performClick();
        assertEquals("您有3次去图片水印机会，这是第1次试用", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> ShadowToast.showedToast("保存成功！")));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertFalse(wait.isShowing());
        File[] files = saved();
        assertEquals(1, files.length);
        Bitmap png = BitmapFactory.decodeFile(files[0].getAbsolutePath());
        assertEquals(60, png.getWidth());
        assertTrue(near(png.getPixel(30, 20), GREY));
        assertTrue(near(png.getPixel(21, 11), GREY));
        assertTrue(near(png.getPixel(5, 5), GREY));
    }

    @Test
    public void threeTrialsThenLoginIsNeeded() {
        RepaintImageActivity a = open();
        pickResult(a, 1, new Intent().putExtra("image_path", picture.getAbsolutePath()));
        for (int n = 1; n <= 3; n++) {
            ShadowToast.reset();
            a.findViewById(R.id.save_inpaint).performClick();
            assertEquals("您有3次去图片水印机会，这是第" + n + "次试用", ShadowToast.getTextOfLatestToast());
            assertTrue(waitFor(() -> ShadowToast.showedToast("保存成功！")));
        }
        ShadowToast.reset();
        a.findViewById(R.id.save_inpaint).performClick();
        idle(500);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(3, saved().length);
        assertEquals(3, MyConfig.getRepaintPictureSaveCount(a));
    }
}
