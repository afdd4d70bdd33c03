/*
 * Tests the font features under Robolectric. FontManagerActivity lists twelve official fonts and
 * then local ones. Official fonts are downloaded through DownloadService, and one becomes the
 * watermark font until it is tapped again. A VIEW intent imports a font, and the account block
 * appears only when logged in. Also covered: SettingActivity's paths and font picker, TTFParser,
 * and GetFontTTFSingleInstance's rebuilt list. Two fonts from fixed host paths are copied into the
 * app's folders; a monospaced typeface is told apart by measuring text widths. Each test logs out
 * locally before and after, and open rescans the shared font list before building a manager
 * screen.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetFontTTFSingleInstance;
import com.syvolin.moutianshuiyinwang.download.DownloadService;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.TTFParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Fonts: the font manager's list, download, use, import and account block; the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FontTest {
    /**
     * Fixed host paths of a proportional and a monospaced font; tests copy them and need both
     * files to exist on the machine that runs them.
     */
    private static final String SANS = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String MONO = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";
    private Application app;
    /**
     * Folder for local and imported fonts; officialDir is where downloaded official fonts land and
     * where the manager looks for them.
     */
    private String fontDir;
    private String officialDir;

    @Before
    public void setUp() {
        TestServer.ensure();
        app = RuntimeEnvironment.getApplication();
        // Logging out first removes any login an earlier test left behind, since the account block
        // depends on it.
        logOutLocally();
        // The app's start (MainTabActivity) makes these folders.
        fontDir = AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName);
        officialDir = AllConstanceData.getNamePath(AllConstanceData.FontOfficialTypeFacePathName);
        new File(officialDir).mkdirs();
        // bindService does not create the service under Robolectric: hand it the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        logOutLocally();
    }

    private void logOutLocally() {
        SYWUser.Instance().clear(app);
        WeixinUser.Instance().clear(app);
    }

    /**
     * Copies from into dir/name, making dir first and overwriting any earlier copy, so every run
     * starts from the same bytes.
     */
    private static File copy(String from, String dir, String name) throws IOException {
        File to = new File(dir, name);
        to.getParentFile().mkdirs();
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Same polling as elsewhere, 50 ms of real sleep and 100 ms of looper time per round for at
     * most 100 rounds, for work such as downloads and logout that finish on other threads.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the font manager after the font list was read, as the app's start reads it. */
    private FontManagerActivity open(Intent intent) {
        // init rescans the font folders, so files copied just before this call are in the list the
        // screen reads.
        GetFontTTFSingleInstance.instance().init();
        FontManagerActivity a = Robolectric.buildActivity(FontManagerActivity.class, intent).setup().get();
        idle(100);
        return a;
    }

    /** The list's own row at position (scrolled into view). */
    private static View row(Activity a, int position) {
        // ListView keeps children only for visible rows, so after scrolling with setSelection the
        // child index is the position minus the first visible position.
        ListView list = a.findViewById(R.id.font_typeface_setting);
        list.setSelection(position);
        idle(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.font_name)).getText().toString();
    }

    private static Button button(View row) {
        return row.findViewById(R.id.download_ttf);
    }

    private static boolean monospaced(Paint paint) {
        // Four thin and four wide letters measure the same only in a monospaced typeface; a
        // proportional one draws WWWW wider.
        return paint.measureText("iiii") == paint.measureText("WWWW");
    }

    @Test
    public void settingEntryListsOfficialFontsThenLocalOnesInTheirOwnTypeface() throws Exception {
        copy(MONO, fontDir, "mono.ttf");
        shadowOf(app).grantPermissions(TestServer.STORAGE);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        idle(500);
        main.findViewById(R.id.me_open_setting).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FontManagerActivity.class.getName(), next.getComponent().getClassName());
        FontManagerActivity fonts = Robolectric.buildActivity(FontManagerActivity.class, next).setup().get();
        idle(100);

        ListView list = fonts.findViewById(R.id.font_typeface_setting);
        // Twelve official entries plus the one local file give 13 rows; official rows come first
        // and show the download text while their file is absent.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("微软雅黑(15.4M)", name(row(fonts, 0)));
        assertEquals("Motorless-Hammered(163k)", name(row(fonts, 11)));
        for (int i = 0; i < 12; i++) {
            assertEquals("下载", button(row(fonts, i)).getText().toString());
        }
        View local = row(fonts, 12);
        assertEquals("DejaVu Sans Mono", name(local));
        assertEquals("未使用", button(local).getText().toString());
        // Each local row's name is drawn in that font, so the mono file's row measures monospaced
        // while the first official row does not.
        assertTrue(monospaced(((TextView) local.findViewById(R.id.font_name)).getPaint()));
        assertFalse(monospaced(((TextView) row(fonts, 0).findViewById(R.id.font_name)).getPaint()));
    }

    @Test
    public void downloadingAnOfficialFontLandsItInTheOfficialFolder() throws Exception {
        FontManagerActivity fonts = open(null);
        // Row 5 is the official entry saved as AROLY.ttf.
        Button down = button(row(fonts, 5));
        assertEquals("下载", down.getText().toString());
        down.performClick();
        // While the download runs, the button shows its in-progress text and is disabled, so it
        // cannot be started twice.
        assertEquals("下载中", down.getText().toString());
        assertFalse(down.isEnabled());

        File file = new File(officialDir, "AROLY.ttf");
        waitFor(() -> "下载完成：AROLY.ttf".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("开始下载：AROLY.ttf"));
        // The file saved in the official folder parses to the mono family's name, so the download
        // wrote a whole font.
        assertEquals("DejaVu Sans Mono", new TTFParser().parse(file.getPath()));
        Button after = button(row(fonts, 5));
        assertEquals("未使用", after.getText().toString());
        assertTrue(after.isEnabled());
    }

    @Test
    public void usingAFontMakesItTheWatermarkFontAndTappingItAgainGoesBackToDefault() throws Exception {
        // Files under the official names make rows 0 and 5 count as downloaded without any
        // network.
        copy(SANS, officialDir, "微软雅黑.ttf");
        copy(MONO, officialDir, "AROLY.ttf");
        FontManagerActivity fonts = open(null);

        // Using row 5 after row 0 moves the in-use mark, leaving only one row in use.
        button(row(fonts, 0)).performClick();
        assertEquals("使用中", button(row(fonts, 0)).getText().toString());
        button(row(fonts, 5)).performClick();
        assertEquals("使用中", button(row(fonts, 5)).getText().toString());
        assertEquals("未使用", button(row(fonts, 0)).getText().toString());
        assertEquals(new File(officialDir, "AROLY.ttf").getPath(), MyConfig.getDefautlFontPath(fonts));

        // The text watermark is drawn in it: a monospaced font gives "iiii" and "WWWW" one width.
        Bitmap thin = ImageUtil.createBitmapFromBitmap(Color.WHITE, Color.BLACK, null, "iiii", 100,
                MyConfig.getDefaultTypeface(fonts), null, 160);
        Bitmap wide = ImageUtil.createBitmapFromBitmap(Color.WHITE, Color.BLACK, null, "WWWW", 100,
                MyConfig.getDefaultTypeface(fonts), null, 160);
        // The watermark bitmaps use the default typeface, now the mono file, so both strings come
        // out the same width.
        assertEquals(wide.getWidth(), thin.getWidth());

        // Tapping the font in use again resets the stored path to /Default and shows the row as
        // unused.
        button(row(fonts, 5)).performClick();
        assertEquals("/Default", MyConfig.getDefautlFontPath(fonts));
        assertEquals("未使用", button(row(fonts, 5)).getText().toString());
    }

    @Test
    public void viewIntentImportsAFontOnceAndIgnoresAMissingFile() throws Exception {
        // The file is handed in from the Download folder, outside the font folder.
        File handed = copy(MONO, Environment.getExternalStorageDirectory() + "/Download", "handed.ttf");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(handed));
        FontManagerActivity fonts = open(view);
        // The import toast shows and the copy has the same length at once, but the list gains the
        // row only after a delayed refresh: 12 rows right away, 13 after 1600 ms.
        assertEquals("字体文件导入成功!", ShadowToast.getTextOfLatestToast());
        File imported = new File(fontDir, "handed.ttf");
        assertEquals(handed.length(), imported.length());
        ListView list = fonts.findViewById(R.id.font_typeface_setting);
        assertEquals(12, list.getAdapter().getCount());
        idle(1600);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("DejaVu Sans Mono", name(row(fonts, 12)));

        ShadowToast.reset();
        // Gives the copy a fixed old modification time; reopening with the same intent leaves it
        // unchanged, so an existing file is not copied again.
        imported.setLastModified(1_000_000_000_000L);
        open(view);
        assertEquals(1_000_000_000_000L, imported.lastModified());
        // A missing file gives no toast, creates nothing in the font folder, and the list stays at
        // 13.
        File missing = new File(handed.getParent(), "missing.ttf");
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(missing)));
        idle(1600);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(fontDir, "missing.ttf").exists());
        assertEquals(13, GetFontTTFSingleInstance.instance().getFontArrayList().size());

        // Closed before the refresh and collected, as on a device: the font is still listed.
        FontManagerActivity gone = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy(MONO, handed.getParent(), "other.ttf"))));
        ((Reference<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(gone, "mRefreshHandler"), "mActivity")).clear();
        idle(1600);
        assertEquals(14, GetFontTTFSingleInstance.instance().getFontArrayList().size());
    }

    @Test
    public void accountBlockOnlyWhenLoggedInAndTheOtherButtons() throws Exception {
        FontManagerActivity fonts = open(null);
        // Logged out, the account block is invisible; the protocol, privacy and back buttons work
        // all the same.
        assertEquals(View.INVISIBLE, fonts.findViewById(R.id.user_login_layout).getVisibility());
        fonts.findViewById(R.id.user_privacy).performClick();
        assertEquals(UserProtocolActivity.class.getName(),
                shadowOf(fonts).getNextStartedActivity().getComponent().getClassName());
        fonts.findViewById(R.id.user_secret).performClick();
        assertEquals(AboutPrivacyActivity.class.getName(),
                shadowOf(fonts).getNextStartedActivity().getComponent().getClassName());
        fonts.findViewById(R.id.back_font).performClick();
        assertTrue(fonts.isFinishing());
        // Back finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());

        // Logs in against the test server, so a manager opened now shows the account block.
        TestServer.login(TestServer.USER, TestServer.PASSWORD);
        assertTrue(LoginUserManager.isLogin());
        FontManagerActivity in = open(null);
        assertEquals(View.VISIBLE, in.findViewById(R.id.user_login_layout).getVisibility());
        in.findViewById(R.id.del_user).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("警告：注销账号将彻底清除此账号的一切信息，请谨慎决定！",
                ((TextView) warning.findViewById(R.id.app_quit_message)).getText().toString());
        // Confirming the delete warning only shows a toast asking the user to contact an
        // administrator.
        warning.findViewById(R.id.app_quit_back).performClick();
        assertEquals("请联系管理员QQ123456789注销!", ShadowToast.getTextOfLatestToast());

        in.findViewById(R.id.exit_login_setting).performClick();
        // Logout goes through the server, so the test waits for its success toast and then checks
        // the login is gone.
        waitFor(() -> "退出登录成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LoginUserManager.isLogin());
    }

    @Test
    public void settingScreenShowsFoldersVersionAndPicksAFont() throws Exception {
        File mono = copy(MONO, fontDir, "mono.ttf");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        assertEquals("图片保存位置：" + AllConstanceData.getNamePath(AllConstanceData.PicturePathName),
                ((TextView) s.findViewById(R.id.save_picture_path)).getText().toString());
        assertEquals("视频保存位置：" + AllConstanceData.getNamePath(AllConstanceData.VideoPathName),
                ((TextView) s.findViewById(R.id.save_video_path)).getText().toString());
        assertEquals("字体文件夹：" + fontDir, ((TextView) s.findViewById(R.id.font_typeface_path)).getText().toString());
        assertEquals("当前版本：" + s.getString(R.string.version_name),
                ((TextView) s.findViewById(R.id.version)).getText().toString());

        HorizontalListView list = s.findViewById(R.id.font_typeface_setting);
        // The built-in default entry plus mono.ttf give two children; at start the default carries
        // the highlight colour and the local font does not.
        assertEquals(2, list.getChildCount());
        TextView def = list.getChildAt(0).findViewById(R.id.font_name);
        TextView local = list.getChildAt(1).findViewById(R.id.font_name);
        assertEquals("默认字体", def.getText().toString());
        assertEquals("DejaVu(k王)", local.getText().toString());
        assertEquals(Color.parseColor("#fe7c09"), ((ColorDrawable) def.getBackground()).getColor());
        assertNotEquals(Color.parseColor("#fe7c09"), ((ColorDrawable) local.getBackground()).getColor());

        View target = list.getChildAt(1);
        // A raw down and up at the centre of the second child, 50 ms apart, so the list's own
        // touch handling picks the item.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
        // Picking the local font stores its absolute path and moves the highlight from the default
        // to it; both children are fetched again after the pick.
        assertEquals(mono.getAbsolutePath(), MyConfig.getDefautlFontPath(s));
        local = list.getChildAt(1).findViewById(R.id.font_name);
        def = list.getChildAt(0).findViewById(R.id.font_name);
        assertEquals(Color.parseColor("#fe7c09"), ((ColorDrawable) local.getBackground()).getColor());
        assertNotEquals(Color.parseColor("#fe7c09"), ((ColorDrawable) def.getBackground()).getColor());
    }

    @Test
    public void ttfParserNamesARealFontAndRefusesAnythingElse() throws Exception {
        // A real font yields its family name; a text file with a .ttf name must make parse throw
        // IOException.
        File real = copy(SANS, Environment.getExternalStorageDirectory().getPath(), "DejaVuSans.ttf");
        assertEquals("DejaVu Sans", new TTFParser().parse(real.getPath()));
        File notFont = new File(Environment.getExternalStorageDirectory(), "not-a-font.ttf");
        Files.write(notFont.toPath(), "just some text, not a font".getBytes("UTF-8"));
        try {
            new TTFParser().parse(notFont.getPath());
            fail("a text file parsed as a font");
        } catch (IOException expected) {
        }
    }

    @Test
    public void fontListRebuildsWithoutDuplicates() throws Exception {
        copy(MONO, fontDir, "mono.ttf");
        GetFontTTFSingleInstance fonts = GetFontTTFSingleInstance.instance();
        // Calling init twice must not add the same files again: twelve official entries plus
        // mono.ttf give 13 entries and 13 distinct paths.
        fonts.init();
        fonts.init();
        List<GetFontTTFSingleInstance.FontInfo> list = fonts.getFontArrayList();
        Set<String> paths = new HashSet<>();
        for (GetFontTTFSingleInstance.FontInfo f : list) {
            paths.add(f.getFontAbsolutePath());
        }
        assertEquals(13, list.size());
        assertEquals(13, paths.size());
    }
}
