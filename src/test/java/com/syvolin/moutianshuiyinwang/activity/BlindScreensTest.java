/*
 * Covers the three blind-watermark screens around the editor: extracting a hidden watermark, the
 * hub, and the works list. markedPicture builds a gradient with OpenCV and hides a filled box in
 * it with BlindWatermark.beginEncoder. The extract test returns that file as the picker's result
 * and measures how dark the decoded image is in its middle. The works test creates files with
 * rising modification times and checks which ones are listed and in what order.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.blind_watermark.BlindWatermark;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Extracting a blind watermark, the blind hub and the works list. */
@RunWith(RobolectricTestRunner.class)
public class BlindScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Pops the next started intent, so repeated calls see each start once; returns null when none
     * is left.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A 128x128 gradient with a box hidden in it the way the add screen hides one. */
    private static String markedPicture() {
        // initDebug loads OpenCV's native library, which the Mat calls below need.
        assertTrue(OpenCVLoader.initDebug());
        File dir = new File(Environment.getExternalStorageDirectory(), "blind");
        dir.mkdirs();
        Mat m = new Mat(128, 128, CvType.CV_8UC3);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Each channel comes from the position, e.g. pixel (10, 20) gets 20, 40 and 79;
                // the largest values are 254, 254 and 191, all within a byte.
                m.put(y, x, new byte[]{(byte) (x * 2), (byte) (y * 2), (byte) ((x + y) / 2 + 64)});
            }
        }
        Imgcodecs.imwrite(dir + "/src.png", m);
        Mat box = Mat.zeros(42, 64, CvType.CV_8U);
        // A thickness of -1 fills the rectangle, leaving a white box inset 2 pixels on a 64x42
        // black field.
        Imgproc.rectangle(box, new Point(2, 2), new Point(61, 39), Scalar.all(255), -1);
        Imgcodecs.imwrite(dir + "/wm.png", box);
        BlindWatermark.beginEncoder(dir + "/src.png", dir + "/wm.png", dir + "/marked.png");
        return dir + "/marked.png";
    }

    @Test
    public void extractShowsTheHiddenWatermark() {
        String marked = markedPicture();
        // The main screen makes the app's folders at start; this opens the screen directly.
        new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).mkdirs();
        BlindGetActivity get = Robolectric.buildActivity(BlindGetActivity.class).setup().get();
        get.findViewById(R.id.get_blind_img).performClick();
        // Without storage permission the click starts nothing.
        assertNull("no storage permission, no picker", started(get));

        shadowOf(app).grantPermissions(TestServer.STORAGE);
        get.findViewById(R.id.get_blind_img).performClick();
        Intent pick = shadowOf(get).getNextStartedActivity();
        assertEquals(SelectOriginalPicturesActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("img_blind_get_activity", pick.getStringExtra("activity_tag"));

        // Stands in for the picker returning the marked file under image_path.
        shadowOf(get).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image_path", marked));
        ImageView shown = get.findViewById(R.id.content_img);
        // Polls up to 100 times, about 5 s of real time, for the decoded image to be posted to the
        // view.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(50);
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(128, bitmap.getWidth());
        // The box's dark outline fills much of the middle; an unmarked picture decodes near-white.
        long sum = 0;
        for (int y = 32; y < 96; y++) {
            for (int x = 32; x < 96; x++) {
                // The low byte of an ARGB pixel is blue; the sum covers the central 64x64 square.
                sum += bitmap.getPixel(x, y) & 0xff;
            }
        }
        // An average below 220 means the centre is clearly darker than the near-white an unmarked
        // picture decodes to.
        assertTrue(sum / (64 * 64) < 220);
    }

    @Test
    public void hubOpensAddAndExtractAndBackCloses() {
        BlindMainActivity hub = Robolectric.buildActivity(BlindMainActivity.class).setup().get();
        hub.findViewById(R.id.blind_main_add).performClick();
        // Each click starts one screen; started pops it, so the next check sees only the next
        // start.
        assertEquals(BlindImgMainActivity.class.getName(), started(hub));
        hub.findViewById(R.id.blind_main_extract).performClick();
        assertEquals(BlindGetActivity.class.getName(), started(hub));
        hub.findViewById(R.id.blind_main_back).performClick();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void worksListsTheWorksNewestFirst() throws IOException {
        File root = new File(AllConstanceData.getNamePath("水印王"));
        root.mkdirs();
        FinishedWatermarkActivity works = Robolectric.buildActivity(FinishedWatermarkActivity.class).setup().get();
        // With the folder empty, the list is empty and the empty view is shown.
        assertEquals(View.VISIBLE, works.findViewById(R.id.works_empty).getVisibility());
        assertEquals(0, ((ListView) works.findViewById(R.id.works_list)).getCount());

        String[] names = {"old.PNG", "notes.txt", "clip.mp4", "anim.gif", "doc.pdf", "photo.jpeg"};
        // Each file is one minute newer than the one before, so photo.jpeg is the newest and
        // old.PNG the oldest.
        long t = 1600000000000L;
        for (String name : names) {
            File f = new File(root, name);
            assertTrue(f.createNewFile());
            f.setLastModified(t += 60000);
        }
        // A file in a subfolder must not appear in the list.
        new File(root, "Image").mkdirs();
        new File(root, "Image/inner.png").createNewFile();

        works = Robolectric.buildActivity(FinishedWatermarkActivity.class).setup().get();
        ListView list = works.findViewById(R.id.works_list);
        assertEquals(View.GONE, works.findViewById(R.id.works_empty).getVisibility());
        // notes.txt is left out, the upper-case .PNG is kept, and the rest are listed newest
        // first.
        String[] expected = {"photo.jpeg", "doc.pdf", "anim.gif", "clip.mp4", "old.PNG"};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        // Row 1 is doc.pdf, whose second line starts with the works_pdf label.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString()
                .startsWith(works.getString(R.string.works_pdf)));

        // The back button finishes the screen.
        works.findViewById(R.id.works_back).performClick();
        assertTrue(works.isFinishing());
    }
}
