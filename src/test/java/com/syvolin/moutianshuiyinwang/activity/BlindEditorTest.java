/*
 * Drives the blind watermark editor under Robolectric from end to end and holds the static helpers
 * that the sibling test classes import. The helpers write textured pictures and GIFs into a shared
 * folder and open BlindImgMainActivity with the picker's bundle or a plain intent. They also fire
 * touch sequences, run child screens and feed their results back, and read pixels from the overlay
 * and the shown drawable. Each test acts through views, dialogs and toasts, then checks the
 * overlay bitmap, MyConfig values or the saved files. setUp fills the static app and dir fields
 * that every helper reads, so it must run first.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.syvolin.blind_watermark.BlindWatermark;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.template.CustomizeMainActivity;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.ui.view.WatermarkSettingFragment;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifWatermarkImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blind watermark editor: opening, the watermark kinds, alpha, drag, the picture list, save. */
@RunWith(RobolectricTestRunner.class)
public class BlindEditorTest {
    /**
     * Static so that helpers called from other test classes share one application and one picture
     * folder.
     */
    static Application app;
    static File dir;

    @Before
    public void setUp() {
        TestServer.ensure();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(TestServer.STORAGE);
        // The editor's temporary folder is made here because this test opens the editor directly,
        // without the screen that makes the app's folders at start.
        new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).mkdirs();
        dir = new File(Environment.getExternalStorageDirectory(), "pics");
        dir.mkdirs();
        MyConfig.setImgWatermarkHeight(200); // kept in memory across tests
    }

    /**
     * Advances the main looper's clock by ms and runs every posted or delayed task that falls due
     * in that span, such as layout passes and long-press timers.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 300 rounds: each sleeps 30 ms of real time so background threads can work, then
     * idles 100 ms of looper time so their posted results run. The final assert fails the test if
     * done never turned true, after roughly 9 s.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Circles on a colour: the blind watermark needs some texture. */
    static String picture(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        Paint paint = new Paint();
        // Ten circles step across the width; their heights come from i*37 mod 10, giving tenths 0,
        // 7, 4, 1, 8, 5, 2, 9, 6, 3. Each has a radius of a sixth of the shorter side.
        for (int i = 0; i < 10; i++) {
            paint.setColor(Color.rgb(i * 25, 255 - i * 20, i * 70 % 255));
            c.drawCircle(w * i / 10f, h * (i * 37 % 10) / 10f, Math.min(w, h) / 6f, paint);
        }
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // The name's extension picks the format: PNG for .png, otherwise JPEG at quality 95.
        b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f.getPath();
    }

    /**
     * Writes a 60x40 GIF with one solid frame per colour, 100 ms apart, always to wm.gif, so each
     * call replaces the previous file.
     */
    static String gif(int... colors) throws Exception {
        File f = new File(dir, "wm.gif");
        FileOutputStream out = new FileOutputStream(f);
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.start(out);
        e.setDelay(100);
        for (int color : colors) {
            Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            e.addFrame(b);
        }
        e.finish();
        out.close();
        return f.getPath();
    }

    static BlindImgMainActivity open(Intent intent) { // the window gets the focus, as on a device
        // setup() runs create, start, resume and the first layout; after the focus change, 500 ms
        // of looper time runs whatever the editor posted.
        BlindImgMainActivity a = Robolectric.buildActivity(BlindImgMainActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(500);
        return a;
    }

    /**
     * With no paths the intent carries no "All" extra, which is how the tests reach the editor's
     * bundled-picture case.
     */
    static BlindImgMainActivity open(String... paths) { // the picker's intent
        Bundle b = new Bundle();
        b.putStringArrayList("AllSelected", new ArrayList<String>(Arrays.asList(paths)));
        Intent i = new Intent(app, BlindImgMainActivity.class);
        return open(paths.length > 0 ? i.putExtra("All", b) : i);
    }

    static GifWatermarkImageView overlay(Activity a) {
        return a.findViewById(R.id.iv_watermark);
    }

    static Bitmap overlayBitmap(Activity a) {
        // Throws ClassCastException when the watermark is a GifDrawable, so it is only called
        // while a bitmap watermark is set.
        return ((BitmapDrawable) overlay(a).getWaterMarkDrawable()).getBitmap();
    }

    static Drawable shown(Activity a) {
        return ((ImageView) a.findViewById(R.id.imgview_src)).getDrawable();
    }

    static void touch(View v, int action, float x, float y) {
        // A single-pointer event with no meta state, stamped with the current uptime, passed
        // through the view's own touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Down, one move, up; with dx and dy both 0 this acts as a tap at (x, y).
     */
    static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Taps the watermark's centre, so the touch lands on the watermark and not just the overlay.
     */
    static void tapOverlay(Activity a) {
        PointF c = overlay(a).getCenterPoint();
        drag(overlay(a), c.x, c.y, 0, 0);
    }

    /**
     * Clicking the watermark button shows an alert list; in these tests index 0 opens the text
     * settings, 2 StickActivity and 3 TemplateActivity.
     */
    static void chooseOption(Activity a, int which) {
        a.findViewById(R.id.img_shuiyin).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    interface User<T> {
        void act(T screen) throws Exception;
    }

    /** Runs the screen `from` started, lets the user act on it and hands its result back. */
    static <T extends Activity> String answer(Activity from, Class<T> screen, User<T> user) throws Exception {
        // Pops the intent that from started, so each call consumes it and a later call sees the
        // next one.
        Intent req = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), req.getComponent().getClassName());
        T s = Robolectric.buildActivity(screen, req).setup().get();
        user.act(s);
        waitFor(s::isFinishing);
        // Hands the screen's result code and intent back to from, as onActivityResult would. The
        // "bitmapPath" extra is then returned; if the screen set no result intent, this throws
        // NullPointerException.
        shadowOf(from).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle(100);
        return shadowOf(s).getResultIntent().getStringExtra("bitmapPath");
    }

    /**
     * Clicks every tile whose File item matches the path. performItemClick returns false when the
     * grid has no item-click listener, and then the tile's own click fires instead.
     */
    static void clickPath(AdapterView<?> grid, String path) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (path.equals(((File) grid.getAdapter().getItem(i)).getPath())) {
                View item = ((ListAdapter) grid.getAdapter()).getView(i, null, grid);
                if (!grid.performItemClick(item, i, i)) {
                    item.performClick(); // the original picker's tiles toggle themselves
                }
            }
        }
    }

    /**
     * Copies every pixel into one row-major ARGB array.
     */
    static IntStream pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return IntStream.of(p);
    }

    static int maxAlpha(Bitmap b) {
        return pixels(b).map(Color::alpha).max().getAsInt();
    }

    /**
     * Mean of red minus blue over all pixels: positive for the red picture, negative for the blue
     * one, so a mean above 50 shows the red picture was used.
     */
    static double redOverBlue(Drawable d) {
        return pixels(((BitmapDrawable) d).getBitmap()).map(c -> Color.red(c) - Color.blue(c)).average().getAsDouble();
    }

    @Test
    public void pickerOpensLastPictureWithBlurAndThumbnail_noneShowsBundledPicture() throws Exception {
        String a = picture("a.jpg", 600, 400, Color.BLUE);
        String b = picture("b.png", 300, 500, Color.RED);
        SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class,
                new Intent(app, SelectOriginalPicturesActivity.class).putExtra("activity_tag", "blind_img_activity")).setup().get();
        clickPath(picker.findViewById(R.id.id_gridView), a);
        clickPath(picker.findViewById(R.id.id_gridView), b);
        picker.findViewById(R.id.picture_sure).performClick();
        // The picker chose a, then b, and the editor opens the last one, b, at 300x500.
        BlindImgMainActivity act = open(shadowOf(picker).getNextStartedActivity());

        assertEquals(300, shown(act).getIntrinsicWidth());
        assertEquals(500, shown(act).getIntrinsicHeight());
        // The blurred background and the thumbnail both come from the red picture, so red must
        // outweigh blue in each.
        assertTrue(redOverBlue(act.findViewById(R.id.idlayout).getBackground()) > 50);
        Drawable thumb = ((ImageView) act.findViewById(R.id.img_xiangce)).getDrawable();
        assertEquals(MyConfig.BOTTOM_SQURE_WIDTH, thumb.getIntrinsicWidth());
        assertTrue(redOverBlue(thumb) > 50);
        // the text watermark in the middle of the overlay, which covers the fitted picture
        GifWatermarkImageView o = overlay(act);
        // The tall picture fits the preview height, so the overlay is as tall as the image view.
        assertEquals(act.findViewById(R.id.imgview_src).getHeight(), o.getHeight());
        assertEquals(o.getWidth() / 2f, o.getCenterPoint().x, 1);
        assertEquals(o.getHeight() / 2f, o.getCenterPoint().y, 1);

        // With no picture the editor still shows a bundled picture and a centred watermark.
        BlindImgMainActivity none = open();
        assertTrue(shown(none).getIntrinsicWidth() > 0);
        assertTrue(overlayBitmap(none).getWidth() > 0);
        assertTrue(overlay(none).getCenterPoint().y > 0);
    }

    @Test
    public void textSettingsRemakeOverlay_touchReopens_hintAtMostMaxTimes() throws Exception {
        BlindImgMainActivity act = open(picture("a.jpg", 600, 400, Color.BLUE));
        chooseOption(act, 0);
        // The first text choice also shows the long-press hint; the count below starts at this
        // one.
        assertEquals(app.getString(R.string.long_press_select_pics), ShadowToast.getTextOfLatestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof WatermarkSettingFragment && d.isShowing());
        EditText text = d.findViewById(R.id.wm_setting_text);
        // A text of a single space is refused with a toast, and the dialog stays open.
        text.setText(" ");
        d.findViewById(R.id.wm_setting_confirm).performClick();
        assertEquals(app.getString(R.string.wm_setting_empty_text), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        text.setText("HELLO");
        ((LinearLayout) d.findViewById(R.id.wm_setting_colors)).getChildAt(2).performClick(); // red
        ((SeekBar) d.findViewById(R.id.wm_setting_alpha)).setProgress(60);
        // Confirming with red and alpha 60 closes the dialog and moves the editor's vertical
        // slider to 60.
        d.findViewById(R.id.wm_setting_confirm).performClick();
        assertFalse(d.isShowing());
        assertEquals(60, ((SeekBar) act.findViewById(R.id.verticalSeekBar)).getProgress());
        Bitmap wm = overlayBitmap(act);
        assertTrue(wm.getWidth() > wm.getHeight()); // one line, no longer the three-line default
        // Alpha 60 percent gives 255*60/100 = 153 in integer maths, the highest alpha any
        // watermark pixel may reach.
        assertEquals(255 * 60 / 100, maxAlpha(wm));
        // More than 50 fairly opaque, strongly red, low-green pixels show that the red colour
        // choice was used.
        assertTrue(pixels(wm).filter(c -> Color.alpha(c) > 100 && Color.red(c) > 200 && Color.green(c) < 60).count() > 50);

        // Clears the recorded dialogs so that the check below sees only the one the tap opens.
        ShadowDialog.reset();
        tapOverlay(act);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WatermarkSettingFragment);

        // One hint has already been shown; across four more text choices the total must reach
        // Long_Pressed_Max exactly, so hints stop after that many.
        int hints = 1;
        for (int i = 0; i < 4; i++) {
            ShadowToast.reset();
            chooseOption(act, 0);
            hints += app.getString(R.string.long_press_select_pics).equals(ShadowToast.getTextOfLatestToast()) ? 1 : 0;
        }
        assertEquals(MyConfig.Long_Pressed_Max, hints);
    }

    @Test
    public void longPressPicksPictureWatermark_gifPlaysAndRefusesAlpha() throws Exception {
        BlindImgMainActivity act = open(picture("a.jpg", 600, 400, Color.BLUE));
        String wm = picture("wm.png", 120, 60, Color.YELLOW);
        String g = gif(Color.RED, Color.GREEN, Color.BLUE);

        // A long press on the watermark button goes straight to picture selection, with no option
        // list.
        act.findViewById(R.id.img_shuiyin).performLongClick();
        answer(act, SelectWatermarkPictureActivity.class, s -> clickPath(s.findViewById(R.id.select_gridview), wm));
        // A PNG watermark is used as decoded, pixel for pixel.
        assertTrue(overlayBitmap(act).sameAs(BitmapFactory.decodeFile(wm)));

        act.findViewById(R.id.img_shuiyin).performLongClick();
        answer(act, SelectWatermarkPictureActivity.class, s -> clickPath(s.findViewById(R.id.select_gridview), g));
        GifWatermarkImageView o = overlay(act);
        assertTrue(o.getWaterMarkDrawable() instanceof GifDrawable);
        // An off-screen bitmap the size of the overlay to render frames into.
        Bitmap screen = Bitmap.createBitmap(o.getWidth(), o.getHeight(), Bitmap.Config.ARGB_8888);
        HashSet<Integer> frames = new HashSet<Integer>();
        // Three draws 110 ms apart, just over the 100 ms frame delay, sample the centre pixel; all
        // three frame colours must appear.
        for (int i = 0; i < 3; i++) {
            o.draw(new Canvas(screen)); // frames advance as the view is drawn
            frames.add(screen.getPixel((int) o.getCenterPoint().x, (int) o.getCenterPoint().y));
            idle(110);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)), frames);

        View seek = act.findViewById(R.id.verticalSeekBar);
        // A tap on the slider with a GIF watermark shows a warning and leaves the stored alpha at
        // 100.
        drag(seek, seek.getWidth() / 2f, seek.getHeight() / 2f, 0, 0);
        assertEquals(app.getString(R.string.gif_alpha_warm), ShadowToast.getTextOfLatestToast());
        assertEquals(100, MyConfig.getDefaultWatermarkAlpha(app));
    }

    @Test
    public void stickerAndTemplateBecomeOverlay_templateTouchOpensCustomize() throws Exception {
        BlindImgMainActivity act = open(picture("a.jpg", 600, 400, Color.BLUE));
        chooseOption(act, 2);
        // The sticker grid fills asynchronously, so the user waits for its two items before
        // picking the second.
        String path = answer(act, StickActivity.class, s -> {
            AdapterView<?> grid = s.findViewById(R.id.stick_grid);
            waitFor(() -> grid.getAdapter().getCount() == 2);
            grid.performItemClick(null, 1, 1);
        });
        assertEquals(MyConfig.WATERMARK_TYPE_STICK, MyConfig.getDefaultWatermarkWatermarkType(app));
        // Sticker files are read through getStickEncrypt, so the overlay is compared with that
        // bitmap rather than with a plain decode.
        assertTrue(overlayBitmap(act).sameAs(CoverImageManager.getStickEncrypt(path)));

        chooseOption(act, 3);
        path = answer(act, TemplateActivity.class, s -> {
            AdapterView<?> list = s.findViewById(R.id.template_list);
            waitFor(() -> list.getAdapter().getCount() > 0);
            list.performItemClick(null, 0, 0);
        });
        assertEquals(MyConfig.WATERMARK_TYPE_TEMPLATE, MyConfig.getDefaultWatermarkWatermarkType(app));
        assertTrue(overlayBitmap(act).sameAs(BitmapFactory.decodeFile(path)));

        // Tapping a template watermark opens the customize screen. There an empty save is refused
        // with a toast, and a save with text finishes and returns a path that becomes the default.
        tapOverlay(act);
        path = answer(act, CustomizeMainActivity.class, s -> {
            s.findViewById(R.id.customize_save).performClick();
            assertEquals(app.getString(R.string.customize_empty), ShadowToast.getTextOfLatestToast());
            assertFalse(s.isFinishing());
            ((EditText) s.findViewById(R.id.customize_edit)).setText("MINE");
            s.findViewById(R.id.customize_save).performClick();
        });
        assertEquals(path, MyConfig.getDefaultWatermarkPath(app));
        assertTrue(overlayBitmap(act).sameAs(BitmapFactory.decodeFile(path)));
    }

    @Test
    public void alphaSliderRemakesWatermark_dragMovesOverlayWithinView() throws Exception {
        BlindImgMainActivity act = open(picture("a.jpg", 600, 400, Color.BLUE));
        SeekBar seek = act.findViewById(R.id.verticalSeekBar);
        // A tap three quarters of the way down the vertical slider sets a low alpha, strictly
        // between 0 and 50, which is stored and shown on the slider.
        drag(seek, seek.getWidth() / 2f, seek.getHeight() * 0.75f, 0, 0);
        int alpha = MyConfig.getDefaultWatermarkAlpha(app);
        assertTrue(alpha > 0 && alpha < 50);
        assertEquals(seek.getProgress(), alpha);
        assertEquals(255 * alpha / 100, maxAlpha(overlayBitmap(act)));

        GifWatermarkImageView o = overlay(act);
        PointF c = o.getCenterPoint();
        // A 40, 20 drag moves the centre by exactly that amount, and mViewMinX follows as the
        // centre minus half the watermark's width.
        drag(o, c.x, c.y, 40, 20);
        assertEquals(new PointF(c.x + 40, c.y + 20), o.getCenterPoint());
        assertEquals(o.getCenterPoint().x - o.mViewWidth / 2, o.mViewMinX, 0.01);
        // A drag far past the edges clamps the centre to the overlay's bottom-right corner.
        drag(o, c.x + 40, c.y + 20, 5000, 5000);
        assertEquals(new PointF(o.getWidth(), o.getHeight()), o.getCenterPoint());
        // Both touches moved, so neither counts as a tap and no screen starts.
        assertNull(shadowOf(act).getNextStartedActivity()); // a drag is no tap
    }

    @Test
    public void thumbnailPopupPreviewsAddsAndRemoves() throws Exception {
        String a = picture("a.jpg", 600, 400, Color.BLUE);
        String b = picture("b.png", 300, 500, Color.RED);
        String c = picture("c.jpg", 400, 400, Color.GREEN);
        BlindImgMainActivity act = open(a, b, c);
        act.findViewById(R.id.img_xiangce).performClick();
        idle(100);
        PopupWindow popup = ReflectionHelpers.getField(act, "popupWindow");
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.long_press_list_item_cancel), ShadowToast.getTextOfLatestToast());
        HorizontalListView list = popup.getContentView().findViewById(R.id.img_horizon_listview2);
        // Three picture tiles plus one add tile.
        assertEquals(4, list.getChildCount());

        // Tapping the first tile previews a, the 600-wide picture.
        drag(list, list.getChildAt(0).getLeft() + 10, 10, 0, 0);
        assertEquals(600, shown(act).getIntrinsicWidth());

        drag(list, list.getChildAt(3).getLeft() + 10, 10, 0, 0); // the add tile
        Intent picker = shadowOf(act).getNextStartedActivity();
        assertEquals(SelectOriginalPicturesActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("blind_img_activity", picker.getStringExtra("activity_tag"));
        // The picker gets the current list in the IMG bundle under IMGLIST, in the order it was
        // opened.
        assertEquals(Arrays.asList(a, b, c), picker.getBundleExtra("IMG").getStringArrayList("IMGLIST"));

        // Each tile is held for 1000 ms of looper time so it counts as a long press; holding the
        // add tile changes nothing, and holding tile 1 removes b.
        for (int tile : new int[]{3, 1}) { // the add tile has nothing to remove
            float x = list.getChildAt(tile).getLeft() + 10;
            touch(list, MotionEvent.ACTION_DOWN, x, 10);
            idle(1000); // held: a long press
            touch(list, MotionEvent.ACTION_UP, x, 10);
            idle(500);
        }
        assertEquals(app.getString(R.string.cancel_select_success), ShadowToast.getTextOfLatestToast());
        // Only a and c remain, shown as two tiles plus the add tile.
        assertEquals(Arrays.asList(a, c), ReflectionHelpers.getField(act, "mListImgFiles"));
        assertEquals(3, list.getChildCount());
        assertEquals(400, shown(act).getIntrinsicWidth()); // the last one left
    }

    /** Share of the watermark's strokes that decode white minus that of the rest (the engine centres it). */
    static double decodedStrokeContrast(String picture, Bitmap watermark) {
        String decoded = new File(dir, "decoded.png").getPath();
        BlindWatermark.beginDecoder(picture, decoded);
        Bitmap d = BitmapFactory.decodeFile(decoded);
        // Offsets that centre the watermark in the decoded image, e.g. a 600-wide decode and a
        // 200-wide watermark give ox = 200.
        int ox = (d.getWidth() - watermark.getWidth()) / 2;
        int oy = (d.getHeight() - watermark.getHeight()) / 2;
        double[] white = new double[2];
        double[] count = new double[2];
        for (int y = 0; y < watermark.getHeight(); y++) {
            for (int x = 0; x < watermark.getWidth(); x++) {
                int w = watermark.getPixel(x, y);
                int stroke = Color.alpha(w) > 128 && Color.red(w) > 128 ? 1 : 0;
                count[stroke]++;
                white[stroke] += Color.red(d.getPixel(ox + x, oy + y)) > 128 ? 1 : 0;
            }
        }
        // Ranges from -1 to 1, and is NaN if either class of pixels is empty.
        return white[1] / count[1] - white[0] / count[0];
    }

    /** Saves behind the progress dialog up to FinishedWatermarkActivity; the files written. */
    static File[] saveAndWait(BlindImgMainActivity act, String suffix) throws Exception {
        act.findViewById(R.id.btn_save_share).performClick();
        // Read right after the click, while the save is still running.
        ProgressDialog progress = ReflectionHelpers.getField(act, "progressDialog");
        // The save counts as done once the editor starts its next screen.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(FinishedWatermarkActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The progress dialog must have been shown and then dismissed.
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertFalse(progress.isShowing());
        // Lists every matching file in the pictures folder, including ones from earlier saves in
        // the same test.
        return new File(AllConstanceData.getNamePath(AllConstanceData.PicturePathName))
                .listFiles((f, n) -> n.startsWith("syw_") && n.endsWith(suffix));
    }

    @Test
    public void saveWritesEachPictureWithBlindWatermark_gifAsGif_noPictureRefused() throws Exception {
        String a = picture("a.jpg", 600, 400, Color.BLUE);
        String b = picture("b.png", 300, 500, Color.RED);
        BlindImgMainActivity act = open(a, b);
        Bitmap watermark = overlayBitmap(act);
        // A set of sizes, so each picture must be saved at its own size.
        HashSet<String> sizes = new HashSet<String>();
        for (File f : saveAndWait(act, ".png")) {
            Bitmap s = BitmapFactory.decodeFile(f.getPath());
            sizes.add(s.getWidth() + "x" + s.getHeight());
            assertTrue(f.getName(), decodedStrokeContrast(f.getPath(), watermark) > 0.15);
        }
        assertEquals(new HashSet<String>(Arrays.asList("600x400", "300x500")), sizes);
        // The source picture b still decodes to almost no contrast, so saving did not write into
        // it.
        assertTrue(Math.abs(decodedStrokeContrast(b, watermark)) < 0.1); // the picture as it was

        // Spaces in a name or a folder; the space-free name belongs to another picture.
        String other = picture("ab.png", 90, 90, Color.RED);
        new File(dir, "my pics").mkdirs();
        String[] spaced = {picture("a b.png", 300, 200, Color.BLUE), picture("my pics/c d.png", 300, 200, Color.BLUE)};
        for (File f : saveAndWait(open(spaced), ".png")) assertTrue(f.length() > 0 && decodedStrokeContrast(f.getPath(), watermark) > 0.15);
        // The space-free name keeps its own 90-pixel picture, and both spaced sources are kept.
        assertEquals(90, BitmapFactory.decodeFile(other).getWidth());
        assertTrue(new File(spaced[0]).exists() && new File(spaced[1]).exists());
        // A picture opened from another app, its name escaped in the uri.
        assertEquals(300, shown(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(spaced[0]))))).getIntrinsicWidth());

        // A two-frame GIF as a picture watermark makes the save write a GIF the size of the
        // source.
        MyConfig.setDefaultWatermarkWatermarkType(app, MyConfig.WATERMARK_TYPE_PICTURE);
        MyConfig.setDefaultWatermarkPath(app, gif(Color.WHITE, Color.RED));
        File[] gifs = saveAndWait(open(a), ".gif");
        assertEquals(1, gifs.length);
        assertEquals(600, new GifDrawable(gifs[0]).getIntrinsicWidth());
        // The temporary GIF in the temp folder is removed once the save ends.
        assertFalse(new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName), "temp_watermark.gif").exists());

        // With no picture, save only shows a toast and starts nothing.
        BlindImgMainActivity none = open();
        none.findViewById(R.id.btn_save_share).performClick();
        assertEquals(app.getString(R.string.press_downleft_select_original), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
    }
}
