/*
 * Drives MainTabActivity under Robolectric through the storage prompt it shows when it starts.
 * Each test clears both user singletons, starts the activity with start(), reads the app's own
 * explanation dialog through storageDialog(), and then answers the simulated system request with
 * answer(). answer() changes the shadow application's granted state and also delivers
 * onRequestPermissionsResult by hand. The first test checks what a grant leaves behind: app
 * folders, an image list scanned at grant time, and a font list that ends with a TTF placed in the
 * user font folder beforehand. The second follows a refusal across three more starts, relying on
 * the fail count that PermissionUtils keeps between activity instances.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.manager.TemplateManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetFontTTFSingleInstance;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;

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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage permission at the main screen's start: the dialog, the grant (InitData) and a refusal. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.ensure();
        app = RuntimeEnvironment.getApplication();
        // Static singletons can outlive a single test's application, so both are cleared here to
        // keep one test's user state out of the next.
        SYWUser.Instance().clear(app);
        WeixinUser.Instance().clear(app);
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so work that the activity posts or delays
        // only runs when the test advances it; 300 ms covers the startup posts these tests wait
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static MainTabActivity start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the startup permission logic has already run when this returns.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle();
        return main;
    }

    private static AlertDialog storageDialog() {
        // The latest dialog is whatever was shown last in this test, so the message check against
        // note_info fails if some other dialog came after the storage explanation.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.note_info),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    /** Taps "allow" or "deny" in the system's dialog for what the activity asked last. */
    private void answer(MainTabActivity main, boolean allow) {
        idle();
        // This stays null until the activity calls requestPermissions, so it also tells whether
        // the system request was made at all; it must use code 101 and exactly the STORAGE
        // permissions.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, req.requestCode);
        assertArrayEquals(TestServer.STORAGE, req.requestedPermissions);
        // A new int array holds zeros, and PERMISSION_GRANTED is 0, so the allow branch needs no
        // fill; only a denial has to write PERMISSION_DENIED into every slot.
        int[] results = new int[req.requestedPermissions.length];
        if (allow) {
            // Changing the shadow application's state matters beyond this callback, because later
            // checkSelfPermission calls, and later starts, read it.
            shadowOf(app).grantPermissions(req.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(req.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Robolectric does not answer a permission request on its own, so the test delivers the
        // result itself and then idles for whatever the handler posts.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
    }

    private static File picture(String dir, String name) throws Exception {
        // The path lies under Robolectric's external storage directory; the parent is created
        // first because the folder may not exist yet.
        File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 4x4 PNG is enough to count as a real, decodable image for the scan.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static String[] appFolders() {
        // The two literals and five constants name every folder the grant path is expected to
        // create under the app's storage root.
        return new String[]{"水印王", "Marking", AllConstanceData.ImageTempPathName, AllConstanceData.ImageTempPathEName,
                AllConstanceData.FontOfficialTypeFacePathName, TemplateManager.StaticTemplatePathName,
                TemplateManager.StaticTemplateTempPathName};
    }

    @Test
    public void firstStartAsksAndGrantingRunsInitData() throws Exception {
        // Written before the activity starts so that the scan run on grant can find it.
        File first = picture("DCIM", "first.png");
        File fontDir = new File(AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName));
        fontDir.mkdirs();
        // Reads a DejaVu font from the machine running the tests, so that file has to exist there.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").toPath(),
                new File(fontDir, "mono.ttf").toPath());

        MainTabActivity main = start();
        AlertDialog dialog = storageDialog();
        // The app's own dialog comes first; no system request may exist until its positive button
        // is pressed.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertFalse(new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(main, true);

        for (String folder : appFolders()) {
            assertTrue(folder, new File(AllConstanceData.getNamePath(folder)).isDirectory());
        }
        // Written after the grant's scan has finished, so the singleton's list must still hold
        // only the first picture.
        picture("DCIM", "later.png"); // after the scan InitData made
        assertEquals(Arrays.asList(first), GetImageFolderSingleInstance.Instance(app).getImgListFile());
        ArrayList<GetFontTTFSingleInstance.FontInfo> fonts = GetFontTTFSingleInstance.instance().getFontArrayList();
        assertEquals(13, fonts.size());
        // Twelve other entries come first, and the copied font is expected at index 12, the last
        // place.
        assertEquals(new File(fontDir, "mono.ttf").getPath(), fonts.get(12).getFontAbsolutePath());
        assertEquals(0, PermissionUtils.getWritePermissionFailCount(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusalIsCountedAndLaterStartsOnlyToast() {
        MainTabActivity main = start();
        // Declining the app's own explanation dialog, not the system request.
        storageDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("取消授权会使软件功能出现异常不可用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Declining at this stage sends no system request and is not counted as a refusal.
        assertEquals(0, PermissionUtils.getWritePermissionFailCount(main));

        // Clears the record so the next start's dialog is the latest one and not the dialog left
        // over from this start.
        ShadowDialog.reset();
        main = start();
        AlertDialog dialog = storageDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset after the positive click, so any dialog shown in reaction to the denial would be
        // the latest; the null check below expects none.
        ShadowDialog.reset();
        answer(main, false);
        // Only a denial in the system request raises the count, here from 0 to 1.
        assertEquals(1, PermissionUtils.getWritePermissionFailCount(main));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());
        assertFalse(new File(AllConstanceData.getNamePath("水印王")).exists());

        // With a refusal on record, a start shows no dialog, asks nothing, and only shows a toast.
        main = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("您此前拒绝了【存储】权限，请先到【我的-权限】打开访问存储空间！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // The grant is made without any request; the next start is expected to skip the dialog and
        // create the folders directly.
        shadowOf(app).grantPermissions(TestServer.STORAGE); // allowed later in the system settings
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).isDirectory());
    }
}
