/*
 * Exercises SelectOriginalPicturesActivity, its preview screen and SelectWatermarkPictureActivity
 * against a small picture tree that setUp writes into Robolectric's external storage: three images
 * in two folders with fixed modification times, one image in a dot-folder, and a text file. The
 * tests expect only the three visible images to be listed, newest first, and the folder popup to
 * group them by parent folder. What the picker does on confirm depends on its "activity_tag"
 * extra: it returns a path as its result, starts an editor with the selection bundle, or does
 * nothing. Intents sent between screens go through a Parcel first. One test swaps in a clock
 * shadow whose sleep really blocks.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The source picker, its folder popup, its preview and camera tile, and the watermark picker. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private Application app;
    /**
     * oldest, older and newest are ordered by their set modification times; tests locate them by
     * grid position from this order.
     */
    private File dcim, pics, oldest, older, newest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        dcim = new File(root, "DCIM");
        pics = new File(root, "Pictures/Trip");
        oldest = picture(dcim, "a.jpg", 1_000_000L);
        older = picture(pics, "b.PNG", 2_000_000L);
        newest = picture(dcim, "c.jpeg", 3_000_000L);
        // A picture in a dot-folder and a text file among the pictures; the grid counts of 3 below
        // expect both to be left out.
        picture(new File(root, ".thumbs"), "hidden.jpg", 4_000_000L);
        new File(pics, "notes.txt").createNewFile();
    }

    private static File picture(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The extension check ignores case, so "b.PNG" is written as a PNG and the other files
            // as JPEGs.
            b.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Times in milliseconds, 1_000_000 < 2_000_000 < 3_000_000, give the order newest c.jpeg,
        // then b.PNG, then a.jpg.
        f.setLastModified(time);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** What Android hands the next screen: a parcelled copy, not the caller's objects. */
    private static Intent parcelled(Intent in) {
        // Writing to the parcel and reading it back gives the receiver new extra objects, so it
        // cannot change lists that the caller still holds.
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // The read has to start from the beginning of what was just written; without the rewind,
        // createFromParcel would read past the data.
        p.setDataPosition(0);
        Intent out = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return out;
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    private static SelectOriginalPicturesActivity picker(String tag) {
        return open(SelectOriginalPicturesActivity.class, new Intent().putExtra("activity_tag", tag));
    }

    private static View cell(AbsListView grid, int position) {
        // Idles first so the list lays out its children; getChildAt counts only visible children,
        // so the adapter position is offset by the first visible one, and an off-screen position
        // gives null.
        idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ArrayList<String> selected(Intent next) {
        return next.getBundleExtra("All").getStringArrayList("AllSelected");
    }

    /** Opens the folder popup and returns its list, laid out. */
    private static ListView folders(Activity a) {
        a.findViewById(R.id.all_pics_layout).performClick();
        idle();
        // Only the two picker types are handled; the popup field is read directly from whichever
        // one this is, and any other activity type fails the cast.
        View content = a instanceof SelectOriginalPicturesActivity
                ? ((SelectOriginalPicturesActivity) a).mListImageDirPopupWindow.getContentView()
                : ((SelectWatermarkPictureActivity) a).mListImageDirPopupWindow.getContentView();
        ListView list = content.findViewById(R.id.id_list_dir);
        assertTrue(list.isShown());
        return list;
    }

    private static String row(ListView list, int i) {
        View v = cell(list, i);
        // Joins a folder row's name and count, for example "DCIM 2".
        return label(v, R.id.id_dir_item_name) + " " + label(v, R.id.id_dir_item_count);
    }

    private static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void blindGetPickerSelectsAcrossFoldersAndReturnsThePath() {
        SelectOriginalPicturesActivity a = picker("img_blind_get_activity");
        GridView grid = a.findViewById(R.id.id_gridView);
        Button done = a.findViewById(R.id.picture_sure);
        // Without an activity tag that adds a capture tile, the grid holds only the three visible
        // pictures.
        assertEquals(3, grid.getAdapter().getCount());
        a.findViewById(R.id.picture_sure).performClick();
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // In the all-pictures order, position 1 is older.
        cell(grid, 1).performClick();
        assertEquals("完成(1)", done.getText().toString());
        assertTrue(a.findViewById(R.id.btn_review_images).isEnabled());

        ListView list = folders(a);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("所有图片 3", row(list, 0));
        assertEquals("DCIM 2", row(list, 1));
        assertEquals("Trip 1", row(list, 2));
        // Row 1 is DCIM; picking it closes the popup, narrows the grid to DCIM's two pictures and
        // keeps the earlier selection made in another folder.
        list.performItemClick(cell(list, 1), 1, 1);
        idle();
        assertFalse(list.isShown());
        assertEquals("DCIM", label(a, R.id.btn_choose_dir));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));
        assertEquals(oldest, grid.getAdapter().getItem(1));
        assertEquals("完成(1)", done.getText().toString());

        cell(grid, 0).performClick();
        assertEquals("完成(2)", done.getText().toString());
        done.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // older was the first picture tapped, and the returned path is its path, not newest's.
        assertEquals(older.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("image_path"));
    }

    @Test
    public void confirmRoutesByTag() {
        SelectOriginalPicturesActivity repaint = picker("repaint_activity");
        repaint.findViewById(R.id.picture_sure).performClick();
        assertEquals("选择为空", ShadowToast.getTextOfLatestToast());
        cell((GridView) repaint.findViewById(R.id.id_gridView), 0).performClick();
        repaint.findViewById(R.id.picture_sure).performClick();
        // For the repaint tag, the picker finishes with result code 1 rather than RESULT_OK.
        assertEquals(1, shadowOf(repaint).getResultCode());
        assertEquals(newest.getAbsolutePath(), shadowOf(repaint).getResultIntent().getStringExtra("image_path"));

        String[] tags = {"img_activity", "blind_img_activity"};
        Class<?>[] next = {ImgMainActivity.class, BlindImgMainActivity.class};
        for (int i = 0; i < tags.length; i++) {
            SelectOriginalPicturesActivity a = picker(tags[i]);
            GridView grid = a.findViewById(R.id.id_gridView);
            // These tags add a capture tile at position 0, which shifts the pictures to positions
            // 1 to 3: newest, older, oldest.
            assertEquals(4, grid.getAdapter().getCount());
            assertEquals("capture", ((File) grid.getAdapter().getItem(0)).getPath());
            cell(grid, 3).performClick();
            cell(grid, 1).performClick();
            a.findViewById(R.id.picture_sure).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(next[i].getName(), started.getComponent().getClassName());
            // The tiles were tapped as oldest then newest, and the forwarded list keeps that tap
            // order.
            assertEquals(Arrays.asList(oldest.getAbsolutePath(), newest.getAbsolutePath()), selected(started));
            assertFalse(a.isFinishing());
        }

        // With no tag, confirming is expected to neither start a screen nor finish.
        SelectOriginalPicturesActivity none = picker(null);
        cell((GridView) none.findViewById(R.id.id_gridView), 0).performClick();
        none.findViewById(R.id.picture_sure).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());
        assertFalse(none.isFinishing());
    }

    @Test
    public void preselectionShowsAsSelected() {
        Bundle img = new Bundle();
        img.putStringArrayList("IMGLIST", new ArrayList<>(Arrays.asList(oldest.getAbsolutePath(), older.getAbsolutePath())));
        SelectOriginalPicturesActivity a = open(SelectOriginalPicturesActivity.class,
                new Intent().putExtra("activity_tag", "img_activity").putExtra("IMG", img));
        assertEquals("完成(2)", label(a, R.id.picture_sure));
        assertTrue(a.findViewById(R.id.btn_review_images).isEnabled());
        GridView grid = a.findViewById(R.id.id_gridView);
        // With the capture tile at 0, position 2 is older, one of the two preselected paths, so
        // the tap removes it.
        cell(grid, 2).performClick(); // "older" unselected
        a.findViewById(R.id.picture_sure).performClick();
        assertEquals(Arrays.asList(oldest.getAbsolutePath()), selected(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void captureTileTakesAPhotoIntoTheTempFolderAndForwardsIt() throws Exception {
        // The temp folder must exist beforehand for the capture file to be created in it.
        new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).mkdirs(); // made at the app's start
        SelectOriginalPicturesActivity a = picker("blind_img_activity");
        GridView grid = a.findViewById(R.id.id_gridView);
        cell(grid, 1).performClick();
        cell(grid, 0).performClick();
        // Without the camera permission, tapping the capture tile starts nothing and requests
        // nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cell(grid, 0).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
        File[] made = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).listFiles();
        assertEquals(1, made.length);
        // The output file is created before the camera runs, and its name ends in "_img.jpg".
        assertTrue(made[0].getName().endsWith("_img.jpg"));

        // A cancelled capture forwards nothing.
        shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The camera's output is simulated by writing a real picture into the reserved file, with
        // the newest time of all.
        File photo = picture(made[0].getParentFile(), made[0].getName(), 5_000_000L); // what the camera writes
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BlindImgMainActivity.class.getName(), next.getComponent().getClassName());
        // The photo joins the selection after the picture chosen earlier, and the shared image
        // list is expected to show it first as the newest picture.
        assertEquals(Arrays.asList(newest.getAbsolutePath(), photo.getAbsolutePath()), selected(next));
        assertEquals(photo, GetImageFolderSingleInstance.Instance(app).getImgListFile().get(0));
    }

    @Test
    public void previewPagesDeletesAndTheSelectionFollows() {
        SelectOriginalPicturesActivity a = picker("img_blind_get_activity");
        GridView grid = a.findViewById(R.id.id_gridView);
        // Positions 0 to 2 select newest, older and oldest, in that order.
        for (int i = 0; i < 3; i++) cell(grid, i).performClick();
        a.findViewById(R.id.btn_review_images).performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(MultiImagePreviewActivity.class.getName(), ask.getComponent().getClassName());

        // The preview gets a parcelled copy, so its deletions only reach the picker through its
        // result.
        MultiImagePreviewActivity p = open(MultiImagePreviewActivity.class, parcelled(ask));
        TextView num = p.findViewById(R.id.tv_num_of_images);
        assertEquals("1/3", num.getText().toString());
        ((androidx.viewpager.widget.ViewPager) p.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals("2/3", num.getText().toString());
        // Page 2 showed older; deleting it leaves two pictures with oldest showing, so the counter
        // reads "2/2".
        p.findViewById(R.id.photo_bt_del).performClick();
        idle();
        assertEquals("2/2", num.getText().toString());
        p.findViewById(R.id.btn_to_confirm).performClick();
        assertTrue(p.isFinishing());
        shadowOf(a).receiveResult(ask, shadowOf(p).getResultCode(), parcelled(shadowOf(p).getResultIntent()));
        assertEquals("完成(2)", label(a, R.id.picture_sure));
        // The picker's selection is replaced by the preview's result, keeping the remaining order
        // of newest then oldest.
        assertEquals(Arrays.asList(newest.getAbsolutePath(), oldest.getAbsolutePath()), a.getAdapter().getSelectArrayList());

        a.findViewById(R.id.btn_review_images).performClick();
        ask = shadowOf(a).getNextStartedActivity();
        p = open(MultiImagePreviewActivity.class, parcelled(ask));
        p.findViewById(R.id.photo_bt_del).performClick();
        idle();
        // One of two pictures is left, so the preview stays open; deleting the last one finishes
        // it with RESULT_OK.
        assertFalse(p.isFinishing());
        p.findViewById(R.id.photo_bt_del).performClick();
        idle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, parcelled(shadowOf(p).getResultIntent()));
        // An empty result clears the selection, so the button shows no count and the review button
        // is disabled.
        assertEquals("完成", label(a, R.id.picture_sure));
        assertFalse(a.findViewById(R.id.btn_review_images).isEnabled());
    }

    @Test
    public void watermarkPickerReturnsTheTappedPictureForEachListedTag() {
        // Each of these tags returns the tapped picture; other tags, checked at the end, do not.
        String[] tags = {"camera", "video", "img", "pdf", "img_blind", "img_blind_get"};
        for (String tag : tags) {
            SelectWatermarkPictureActivity a = open(SelectWatermarkPictureActivity.class,
                    new Intent().putExtra("activity_tag", tag));
            GridView grid = a.findViewById(R.id.select_gridview);
            assertEquals(3, grid.getAdapter().getCount());
            // Position 1 is older in the newest-first order.
            grid.performItemClick(cell(grid, 1), 1, 1);
            assertTrue(a.isFinishing());
            assertEquals(tag, Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals(older.getAbsolutePath(),
                    shadowOf(a).getResultIntent().getBundleExtra("All_Shuiyin").getString("Shuiyin_Path"));
        }

        SelectWatermarkPictureActivity a = open(SelectWatermarkPictureActivity.class,
                new Intent().putExtra("activity_tag", "img"));
        GridView grid = a.findViewById(R.id.select_gridview);
        ListView list = folders(a);
        assertEquals("所有图片 3", row(list, 0));
        // Row 2 is Trip, which holds only older, so position 0 of the narrowed grid is older.
        list.performItemClick(cell(list, 2), 2, 2);
        idle();
        assertEquals("Trip", label(a, R.id.btn_choose_dir));
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(cell(grid, 0), 0, 0);
        assertEquals(older.getAbsolutePath(),
                shadowOf(a).getResultIntent().getBundleExtra("All_Shuiyin").getString("Shuiyin_Path"));

        // Covers both an unlisted tag and a missing tag: a tap then finishes with RESULT_CANCELED.
        for (Intent unknown : new Intent[]{new Intent().putExtra("activity_tag", "other"), new Intent()}) {
            SelectWatermarkPictureActivity other = open(SelectWatermarkPictureActivity.class, unknown);
            GridView g = other.findViewById(R.id.select_gridview);
            g.performItemClick(cell(g, 0), 0, 0);
            assertTrue(other.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        }
    }

    /** As on a device, a sleep takes its time (Robolectric's only moves its clock). */
    @Implements(SystemClock.class)
    public static class DeviceClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = DeviceClock.class)
    public void aRescanUnderWayNeitherHoldsThePickerNorIsMissedByIt() throws Exception {
        // The singleton is created first, so the reflection below changes the static field on an
        // initialised class.
        GetImageFolderSingleInstance.Instance(app);
        // Forces the static finishFlag to false before the picker opens; the 5 s bound below
        // checks that opening the picker is not held up by it.
        ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "finishFlag", false);
        long t = System.currentTimeMillis();
        SelectOriginalPicturesActivity a = picker("img_blind_get_activity");
        assertTrue(System.currentTimeMillis() - t < 5000);
        // Added after the picker has opened, with the latest time of all, so it can only appear
        // through the rescan.
        File later = picture(dcim, "d.jpg", 5_000_000L);
        GetImageFolderSingleInstance.Instance(app).flashInit(); // the rescan ends
        // Real time passes for work that waits with the shadowed sleep, and then the looper runs
        // whatever that work posted back.
        Thread.sleep(1500);
        idle();
        GridView grid = a.findViewById(R.id.id_gridView);
        assertEquals(4, grid.getAdapter().getCount());
        // Four pictures now, with d.jpg first as the newest.
        assertEquals(later, grid.getAdapter().getItem(0));
    }
}
