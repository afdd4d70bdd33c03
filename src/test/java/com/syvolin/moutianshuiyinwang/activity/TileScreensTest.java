/*
 * Exercises the screens reached from home tiles: picture watermarking, joining pictures and the
 * text pages. Test pictures are written as solid-colour PNGs into external storage and passed to
 * the screens as paths. The screens write results into the app's pictures folder, and the tests
 * find them by comparing that folder's PNG names with the snapshot taken in setUp. Saving runs off
 * the main thread, so waitForWorks alternates idling the main looper with real sleeps until the
 * works screen starts or a toast appears. Only then are the saved files decoded and checked pixel
 * by pixel.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens only the home tiles open: picture watermark, pintu, and the text pages. */
@RunWith(RobolectricTestRunner.class)
public class TileScreensTest {
    /**
     * Folder the app saves pictures to, built from AllConstanceData's picture path name.
     */
    private File pictures;
    /**
     * PNG names present before the test acted. savedPngs reports only names missing from this
     * list, and a test may refresh it so that a later save is counted alone.
     */
    private List<String> before;

    @Before
    public void setUp() {
        TestServer.ensure();
        pictures = new File(AllConstanceData.getNamePath(AllConstanceData.PicturePathName));
        // Taken after TestServer.ensure, so files left by earlier tests are not counted as this
        // test's output.
        before = names();
    }

    /**
     * Writes a w by h PNG filled with one colour to external storage and returns its absolute
     * path. PNG is lossless, so the colour decodes back exactly and pixel asserts can use
     * equality.
     */
    private static String picture(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getAbsolutePath();
    }

    private List<String> names() {
        // File.list returns null when the folder does not exist yet, which becomes an empty list.
        String[] names = pictures.list((d, n) -> n.endsWith(".png"));
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    /** The PNGs the test has added to the pictures folder. */
    private List<File> savedPngs() {
        List<File> saved = new ArrayList<>();
        for (String name : names()) {
            if (!before.contains(name)) {
                saved.add(new File(pictures, name));
            }
        }
        return saved;
    }

    /** Waits for the worker thread's answer: the works list opening, or a toast. */
    private static Intent waitForWorks(Activity a) {
        // Cleared first so that an activity started earlier is not taken as the answer.
        shadowOf(a).clearNextStartedActivities();
        // Up to 100 rounds of 50 ms give the worker about five seconds of real time before null is
        // returned.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            // A toast also ends the wait because a save that fails reports by toast without
            // starting a screen. In that case the returned intent is null.
            if (next != null || ShadowToast.shownToastCount() > 0) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * Builds the launch intent the picture screen reads: a Bundle under "All" that holds the path
     * list under "AllSelected".
     */
    private static Intent withPictures(String... paths) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("AllSelected", new ArrayList<>(Arrays.asList(paths)));
        return new Intent().putExtra("All", bundle);
    }

    @Test
    public void imgMainSavesEachPictureWithTheWatermarkAtItsBottomRight() throws Exception {
        String a = picture("a.png", 200, 160, Color.BLACK);
        String b = picture("b.png", 200, 160, Color.BLACK);
        ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, withPictures(a, b)).setup().get();
        screen.findViewById(R.id.img_main_save).performClick();
        Intent works = waitForWorks(screen);
        assertEquals(FinishedWatermarkActivity.class.getName(), works.getComponent().getClassName());

        List<File> saved = savedPngs();
        assertEquals(2, saved.size());
        for (File f : saved) {
            Bitmap out = BitmapFactory.decodeFile(f.getPath());
            assertEquals(200, out.getWidth());
            assertEquals(160, out.getHeight());
            // A corner pixel far from the bottom right stays black, so the mark did not cover the
            // whole picture.
            assertEquals(Color.BLACK, out.getPixel(2, 2));
            boolean marked = false;
            // Scans only the bottom-right quarter for a non-black pixel; for 200 by 160 that is x
            // from 100 and y from 80.
            for (int y = out.getHeight() / 2; y < out.getHeight(); y++) {
                for (int x = out.getWidth() / 2; x < out.getWidth(); x++) {
                    marked |= out.getPixel(x, y) != Color.BLACK;
                }
            }
            assertTrue(marked);
        }
    }

    @Test
    public void imgMainTextButtonSetsTheTextThatThePreviewAndSavingDraw() throws Exception {
        String a = picture("a.png", 200, 160, Color.BLACK);
        ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, withPictures(a)).setup().get();
        ImageView preview = screen.findViewById(R.id.img_main_preview);
        Bitmap[] out = new Bitmap[2];
        String[] texts = {"AB", "MARK MARK"};
        for (int i = 0; i < 2; i++) {
            // The preview before the text changes, compared after confirming to show the preview
            // was redrawn.
            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            screen.findViewById(R.id.img_main_text).performClick();
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.wm_setting_text)).setText(texts[i]);
            settings.findViewById(R.id.wm_setting_confirm).performClick();
            assertFalse(shown.sameAs(((BitmapDrawable) preview.getDrawable()).getBitmap()));
            // Reset so that waitForWorks does not stop at once on a toast left from the previous
            // round.
            ShadowToast.reset();
            screen.findViewById(R.id.img_main_save).performClick();
            waitForWorks(screen);
            // Only one picture was passed in, so the single new PNG is this round's output.
            out[i] = BitmapFactory.decodeFile(savedPngs().get(0).getPath());
            // A fresh snapshot, so the next round's savedPngs sees only its own file.
            before = names();
            for (int y = 0; y < 160; y++) {
                for (int x = 0; x < 200; x++) {
                    // Each pixel outside the bottom-right quarter must stay black, so the text is
                    // drawn only in that quarter.
                    if (y < 80 || x < 100) assertEquals(Color.BLACK, out[i].getPixel(x, y));
                }
            }
        }
        // Two different texts must give two different saved pictures.
        assertFalse(out[0].sameAs(out[1]));
    }

    @Test
    public void imgMainPicksPicturesAndAPictureWatermark() throws Exception {
        ImgMainActivity empty = Robolectric.buildActivity(ImgMainActivity.class).setup().get();
        empty.findViewById(R.id.img_main_save).performClick();
        // With no pictures passed in, saving is refused with a toast and no work starts.
        assertEquals(empty.getString(R.string.img_main_none), ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.img_main_select).performClick();
        Intent select = shadowOf(empty).getNextStartedActivity();
        assertEquals(SelectOriginalPicturesActivity.class.getName(), select.getComponent().getClassName());
        // The picker is told which screen asked through the "activity_tag" extra.
        assertEquals("img_activity", select.getStringExtra("activity_tag"));

        String a = picture("a.png", 200, 160, Color.BLACK);
        ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, withPictures(a)).setup().get();
        screen.findViewById(R.id.img_main_picture).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectWatermarkPictureActivity.class.getName(), pick.getComponent().getClassName());
        // The watermark picker gets the tag "img" from this screen.
        assertEquals("img", pick.getStringExtra("activity_tag"));
        Bundle chosen = new Bundle();
        chosen.putString("Shuiyin_Path", picture("mark.png", 40, 20, Color.RED));
        // Plays the picker's answer: a Bundle under "All_Shuiyin" that holds the mark's file path
        // under "Shuiyin_Path".
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("All_Shuiyin", chosen));
        ShadowToast.reset();
        screen.findViewById(R.id.img_main_save).performClick();
        waitForWorks(screen);
        Bitmap out = BitmapFactory.decodeFile(savedPngs().get(0).getPath());
        // The point 20 from the right and 15 from the bottom, (180, 145) on 200 by 160, lies
        // inside a 40 by 20 red mark placed at the bottom right.
        assertEquals(Color.RED, out.getPixel(out.getWidth() - 20, out.getHeight() - 15));
        // The top-left point, well away from the mark, stays black.
        assertEquals(Color.BLACK, out.getPixel(20, 15));
    }

    @Test
    public void pintuJoinsPickedPicturesTopToBottom() throws Exception {
        MainEditPintuActivity screen = Robolectric.buildActivity(MainEditPintuActivity.class).setup().get();
        screen.findViewById(R.id.pintu_select).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker request asks the system for images of any type, with several allowed at once.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri red = Uri.fromFile(new File(picture("red.png", 300, 100, Color.RED)));
        Uri blue = Uri.fromFile(new File(picture("blue.png", 150, 100, Color.BLUE)));
        // A single picture sent through setData alone is refused with the too-few toast.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(red));
        assertEquals(screen.getString(R.string.pintu_too_few), ShadowToast.getTextOfLatestToast());

        // Two pictures arrive as ClipData items, red first and then blue, which sets the
        // top-to-bottom order.
        ClipData clip = ClipData.newRawUri(null, red);
        clip.addItem(new ClipData.Item(blue));
        Intent both = new Intent();
        both.setClipData(clip);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, both);
        // Reset so the earlier too-few toast does not end waitForWorks at once.
        ShadowToast.reset();
        Intent works = waitForWorks(screen);
        assertEquals(FinishedWatermarkActivity.class.getName(), works.getComponent().getClassName());
        List<File> saved = savedPngs();
        assertEquals(1, saved.size());
        Bitmap out = BitmapFactory.decodeFile(saved.get(0).getPath());
        // The asserted 150 by 150 matches the 300 by 100 red picture scaled to width 150, giving
        // height 50. That is stacked above the 150 by 100 blue one, so 50 plus 100 is 150.
        assertEquals(150, out.getWidth());
        assertEquals(150, out.getHeight());
        // Row 25 falls in the red band, rows 0 to 49. Row 100 falls in the blue band below it.
        assertEquals(Color.RED, out.getPixel(75, 25));
        assertEquals(Color.BLUE, out.getPixel(75, 100));
    }

    @Test
    public void textPagesShowTheirTexts() {
        Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // The about page text must contain the version line.
        assertTrue(text(about, R.id.text_page_content).contains("当前版本：1.0"));
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class).setup().get();
        assertEquals(protocol.getString(R.string.user_protocol_text), text(protocol, R.id.text_page_content));
        Activity privacy = Robolectric.buildActivity(AboutPrivacyActivity.class).setup().get();
        assertEquals(privacy.getString(R.string.about_privacy_title), text(privacy, R.id.text_page_title));
        assertEquals(privacy.getString(R.string.about_privacy_text), text(privacy, R.id.text_page_content));
        privacy.findViewById(R.id.text_page_back).performClick();
        assertTrue(privacy.isFinishing());
        Activity teach = Robolectric.buildActivity(TeachUseActivity.class).setup().get();
        // The tutorial page has no id to look up, so the first view under the content root is
        // taken and its first child is checked for the title.
        ViewGroup page = (ViewGroup) ((ViewGroup) teach.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("使用教程", ((TextView) page.getChildAt(0)).getText().toString());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
