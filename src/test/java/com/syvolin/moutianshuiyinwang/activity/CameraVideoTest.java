/*
 * Drives the watermark camera under Robolectric. It covers the camera tile on MainTabActivity with
 * its note dialog and the CAMERA permission answer. On CameraVideoActivity it covers the recording
 * timer, thumbnail and the lock on leaving, then the filter menu, intensity bar, mask, camera
 * switch, size popup, flash cycle and the static time formatter. setUp starts the test server,
 * grants storage and makes the video folder the screen saves into. Time moves only through idle,
 * which runs the paused main looper, so posted timers fire in a fixed order. startedClass drains
 * the queue of intents that each click leaves.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.view.CameraRecordGLSurfaceView;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watermark camera: permission from the camera tile, recording, filters and sizes, works. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {
    /**
     * The Robolectric application, used to grant or deny permissions, read strings and find the
     * latest popup window.
     */
    private Application app;

    @Before
    public void setUp() {
        // Called before any activity is built, so whatever TestServer prepares is ready when the
        // screens load.
        TestServer.ensure();
        app = RuntimeEnvironment.getApplication();
        // Storage is granted up front; CAMERA is left unset so each test decides whether it is
        // held, refused or granted.
        shadowOf(app).grantPermissions(TestServer.STORAGE);
        // The app's start (MainTabActivity) prepares its folders; the camera screen saves there.
        new File(AllConstanceData.getNamePath(AllConstanceData.VideoPathName)).mkdirs();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due in that span, so delayed
     * handlers (the record tick, camera set-up) run without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds and fully starts the main screen, lets its start-up work settle for 500 ms, then taps
     * the camera tile; with CAMERA not held this shows the note dialog the tests read next.
     */
    private MainTabActivity tapCameraTile() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle(500);
        main.findViewById(R.id.water_camera_layout).performClick();
        idle(100);
        return main;
    }

    /**
     * Checks that the last permission request asked for CAMERA first, then returns a one-element
     * result under the same request code, as the system does after the user answers; result is
     * PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    private static void answer(MainTabActivity main, int result) {
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{result});
        idle(100);
    }

    /**
     * Returns the class name of the next started activity, or null when there is none. Intents
     * without a component are dropped, so a request intent does not count as an opened screen.
     * Each call consumes the intents it reads, so a later call sees only later starts.
     */
    private static String startedClass(android.app.Activity a) {
        Intent next;
        do { // skips the system's permission request
            next = shadowOf(a).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void cameraTileAsksThenOpensCameraOnGrant() {
        MainTabActivity main = tapCameraTile();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.note_camera_info),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The shadow app is granted CAMERA along with the granted result, so any later permission
        // check agrees with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(CameraVideoActivity.class.getName(), startedClass(main));
    }

    @Test
    public void refusedCameraGivesToastAndHeldPermissionOpensAtOnce() {
        MainTabActivity main = tapCameraTile();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Denied both in the shadow app and in the result array, so the refusal is remembered for
        // the next tap.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        answer(main, PackageManager.PERMISSION_DENIED);
        assertNull(startedClass(main));

        // Clears the recorded dialogs so the next checks can show that a tap after a refusal opens
        // no dialog, only the toast.
        ShadowDialog.reset();
        main.findViewById(R.id.water_camera_layout).performClick();
        assertEquals("您已拒绝过授权【相机/录音】，请到【我的】打开权限。", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(startedClass(main));

        // Once CAMERA is held, a tap starts the camera screen at once, with no dialog or request
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.water_camera_layout).performClick();
        assertEquals(CameraVideoActivity.class.getName(), startedClass(main));
    }

    @Test
    public void recordTakesThumbnailCountsTimeAndLocksTheScreenUntilEnded() {
        CameraVideoActivity cam = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
        TextView time = cam.findViewById(R.id.record_textview);
        cam.findViewById(R.id.camera_recordBtn).performClick();
        idle(100);
        assertEquals("00:00", time.getText().toString());
        // Moves the recording start back by 65,000 ms; after the next tick the label shows 65 s as
        // one minute and five seconds, 01:05.
        cam.current_start_time_ms -= 65_000; // as if 65 s had passed
        idle(1000);
        assertEquals("01:05", time.getText().toString());

        // The thumbnail path is read back from shared preferences and must decode as an image; the
        // video sits in FileUtil's folder under the thumbnail's file name with .mp4 added.
        String thumb = SharedPreferencesUtils.getDefaultCurrentCameraVideoPath(cam);
        assertNotNull(BitmapFactory.decodeFile(thumb));
        assertEquals(View.VISIBLE, cam.findViewById(R.id.play_icon).getVisibility());
        String video = FileUtil.getPath() + "/" + new File(thumb).getName() + ".mp4";
        assertTrue(new File(video).isFile());

        // While recording, back and the works button only toast; the activity keeps running and no
        // screen is started.
        cam.findViewById(R.id.back_record_video).performClick();
        assertEquals("先结束录制才能退出！", ShadowToast.getTextOfLatestToast());
        cam.findViewById(R.id.haveVideoBtn).performClick();
        assertEquals("先结束录制才能查看！", ShadowToast.getTextOfLatestToast());
        assertFalse(cam.isFinishing());
        assertNull(shadowOf(cam).getNextStartedActivity());

        // A second tap on record stops it; 2000 ms of looper time lets the stop finish and the
        // label return to its start text.
        cam.findViewById(R.id.camera_recordBtn).performClick();
        idle(2000);
        assertEquals("录制成功，结束", ShadowToast.getTextOfLatestToast());
        assertEquals("开始", time.getText().toString());

        // A fresh camera screen still shows the play icon, so the last thumbnail outlives the
        // activity that recorded it.
        CameraVideoActivity again = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.play_icon).getVisibility());
    }

    @Test
    public void filtersIntensityMaskSwitchAndSizes() {
        CameraVideoActivity cam = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
        CameraRecordGLSurfaceView view = cam.findViewById(R.id.myGLSurfaceView);
        SeekBar bar = cam.findViewById(R.id.seekBar);
        LinearLayout menu = cam.findViewById(R.id.menuLinearLayout);

        // Progress is set to 30 first, so reading 100 after a filter is picked shows that picking
        // resets the intensity to full.
        bar.setProgress(30);
        // Third entry of the filter menu; its config string is the saturation adjustment at 0.
        menu.getChildAt(2).performClick();
        assertEquals("@adjust saturation 0", view.getFilterConfig());
        assertEquals(100, bar.getProgress());
        // 50 on the bar gives intensity 0.5, the progress divided by 100.
        bar.setProgress(50);
        assertEquals(0.5f, view.getFilterIntensity(), 0.001f);

        cam.findViewById(R.id.shapeBtn).performClick();
        assertTrue(view.isUsingMask());
        cam.findViewById(R.id.shapeBtn).performClick();
        assertFalse(view.isUsingMask());

        Button flash = cam.findViewById(R.id.camera_video_flash);
        // Switching to the other camera hides the flash button, and switching back shows it again.
        cam.findViewById(R.id.camera_video_switch).performClick();
        assertEquals(View.INVISIBLE, flash.getVisibility());
        cam.findViewById(R.id.camera_video_switch).performClick();
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Before the camera finishes initialising, the size button only toasts; after 1100 ms of
        // looper time a second tap opens the size popup.
        cam.findViewById(R.id.size_size).performClick();
        assertEquals("稍等，相机没有初始化完成.", ShadowToast.getTextOfLatestToast());
        idle(1100);
        cam.findViewById(R.id.size_size).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView sizes = popup.getContentView().findViewById(R.id.picture_size_settings);
        // Uses the last entry, so the list must hold at least two sizes; clicking it toasts the
        // chosen text and closes the popup.
        int last = sizes.getAdapter().getCount() - 1;
        assertTrue(last > 0);
        String chosen = (String) sizes.getAdapter().getItem(last);
        sizes.performItemClick(null, last, last);
        assertEquals("选择了" + chosen, ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
    }

    @Test
    public void flashCyclesFourModesAndIcons() {
        CameraVideoActivity cam = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
        CameraRecordGLSurfaceView view = cam.findViewById(R.id.myGLSurfaceView);
        Button flash = cam.findViewById(R.id.camera_video_flash);
        String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_AUTO};
        int[] icons = {R.drawable.btn_flash_auto, R.drawable.btn_flash_on, R.drawable.btn_flash_off,
                R.drawable.btn_flash_torch, R.drawable.btn_flash_auto};
        // Each tap steps auto, on, off, torch, and sets the button background from the matching
        // drawable; the fifth tap proves the cycle wraps back to auto.
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], view.getFlashLightMode());
            assertEquals(icons[i], shadowOf(flash.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void worksButtonOpensFinishedWorks() {
        CameraVideoActivity cam = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
        // When nothing is being recorded, the works button opens the finished watermark list.
        cam.findViewById(R.id.haveVideoBtn).performClick();
        assertEquals(FinishedWatermarkActivity.class.getName(), startedClass(cam));
    }

    @Test
    public void recordTimeShowsHoursOnlyFromOneHour() {
        // 3,599,999 ms is one millisecond short of an hour and prints as mm:ss; 3,725,000 ms is 1
        // h 2 min 5 s and adds the hours field.
        assertEquals("59:59", CameraVideoActivity.convertLongTimeToStr(3_599_999));
        assertEquals("01:02:05", CameraVideoActivity.convertLongTimeToStr(3_725_000));
    }
}
