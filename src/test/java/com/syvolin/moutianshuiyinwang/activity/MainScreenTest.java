/*
 * Robolectric tests of the splash and main tab screens: the splash dialog's links and the kept
 * user, the tab buttons, the home tiles, the ad pager, the user panel and the me tab's entries.
 * Each test builds activities on the paused main looper and advances its clock with idle so that
 * posted and delayed work runs. It then reads the next queued intent off the shadow activity to
 * see what a tap started. Reading that queue consumes the intent, so each tap's check must follow
 * that tap. setUp and the @After logOut both clear the two user singletons, so a login in one test
 * cannot carry into the next.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.yinquan.DocumentDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's links and kept user, the main screen's tabs, home tiles, ads, me tab and user panel. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Calling logOut here as well means each test starts with both user singletons cleared, even
     * if an earlier test class left a user behind.
     */
    @Before
    public void setUp() {
        // TestServer.ensure is called before any activity is built, so the screens see its setup
        // from their first lifecycle step.
        TestServer.ensure();
        logOut();
    }

    /**
     * Runs after every test, because userPanelLoggedOutOrdinaryAndVip logs in and sets a VIP group
     * and end time on the shared SYWUser instance.
     */
    @After
    public void logOut() {
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
    }

    /**
     * With Robolectric's paused main looper, posted and delayed tasks run only when its clock
     * moves; idleFor advances it by ms and runs every task that falls due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity through create, start and resume, and the 300 ms idle lets
     * delayed startup work finish before any assertion. Each call builds a new activity, which the
     * user panel test relies on to re-read the current user.
     */
    private static MainTabActivity openMain() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        idle(300);
        return main;
    }

    /**
     * Removes the next started intent from the queue and returns its target class name, or null if
     * nothing was started. It is used only for explicit intents; implicit ones (the policy link,
     * the settings page, the market link) have no component and are read directly.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Compares icons by the resource id the drawable was created from rather than by pixels, so a
     * selected or normal tab icon is matched exactly.
     */
    private static int iconOf(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void splashLinksVersionAndKeptUser() {
        // A bare Activity serves only as a Context for writing the saved user before the splash
        // starts.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // This JSON is the kept user; after the dialog is accepted, SYWUser is expected to hold
        // username "kept", loaded from these preferences.
        MyPreferenceUtil.setSYWUserLocal(any, "{\"username\":\"kept\",\"web_token\":\"t1\",\"group_id\":7}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first-run dialog is the latest dialog shown, and its txt_info text carries three
        // ClickableSpans: the first opens an https page in a browser, and the second and third
        // open in-app screens.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView info = dialog.findViewById(R.id.txt_info);
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        links[0].onClick(info);
        Intent policy = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("https://"));
        links[1].onClick(info);
        assertEquals(UserProtocolActivity.class.getName(), started(splash));
        links[2].onClick(info);
        assertEquals(AboutPrivacyActivity.class.getName(), started(splash));

        // Accepting the dialog stores the version code, and the 1500 ms idle lets the delayed
        // start of the main tab screen run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1500);
        assertEquals(1, MyConfig.getNewVersionCode(splash));
        assertEquals("kept", SYWUser.Instance().getUsername());
        assertEquals(MainTabActivity.class.getName(), started(splash));
        assertEquals(R.anim.splash_slide_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void tabButtonsSwitchPagesAndSwipingDoesNot() {
        MainTabActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.main_view_page);
        main.findViewById(R.id.tab_me).performClick();
        idle(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.main_me_down, iconOf(main, R.id.tab_me_button));
        main.findViewById(R.id.tab_dojo).performClick();
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.main_daochang_down, iconOf(main, R.id.tab_dojo_button));
        assertEquals(R.drawable.main_me_normal, iconOf(main, R.id.tab_me_button));

        // A synthetic left swipe: down near the right edge, ten moves of width/12 each, then up at
        // x = 10. With a 480 px wide pager the finger goes from 470 to 70. A pager that allowed
        // swiping would move from page 1 to page 2, so staying on 1 shows that only the tab
        // buttons change pages.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        idle(500);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void everyHomeTileOpensItsScreen() {
        // Camera permission is granted beforehand so that the camera tile is expected to start its
        // screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainTabActivity main = openMain();
        // tiles and screens are parallel arrays: tile i must start screens[i], so adding a tile
        // means adding to both at the same index.
        int[] tiles = {R.id.water_picture_layout, R.id.water_camera_layout, R.id.water_video_layout,
                R.id.remove_image_layout, R.id.crop_video_layout, R.id.remove_video_layout, R.id.one_key_layout,
                R.id.edit_switch_layout, R.id.water_pdf_layout, R.id.blind_watermark};
        Class<?>[] screens = {ImgMainActivity.class, CameraVideoActivity.class, VideoMainActivity.class,
                RepaintImageActivity.class, CropVideoActivity.class, MainRepaintVideoActivity.class,
                DouyinMainActivity.class, MainEditPintuActivity.class, PDFViewActivity.class, BlindMainActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        main.findViewById(R.id.tech_protect).performClick();
        // The tech tile starts the document screen with the string extra ID set to "22".
        Intent doc = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("22", doc.getStringExtra("ID"));
    }

    @Test
    public void adsShowDotsAdvanceEveryThreeSecondsAndOpenVip() {
        MainTabActivity main = openMain();
        ViewPager ads = main.findViewById(R.id.vipAdsViewPager);
        ViewGroup dots = main.findViewById(R.id.viewGroup);
        // The ad pager has three pages with one indicator dot per page.
        assertEquals(3, ads.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // Two idles of 3000 ms each check that a single interval moves the pager exactly one page,
        // wrapping around (e.g. first 2 gives second 0). The dot at the new index must show the
        // focused drawable.
        idle(3000);
        int first = ads.getCurrentItem();
        idle(3000);
        int second = ads.getCurrentItem();
        assertEquals((first + 1) % 3, second);
        assertEquals(R.drawable.page_indicator_focused,
                shadowOf(dots.getChildAt(second).getBackground()).getCreatedFromResId());
        ((ViewGroup) ads).getChildAt(0).performClick();
        assertEquals(BuyVipActivity.class.getName(), started(main));
    }

    @Test
    public void userPanelLoggedOutOrdinaryAndVip() {
        // Three states are checked in turn, logged out, ordinary and VIP, and each uses a fresh
        // openMain because the panels read the user when the screen is built.
        MainTabActivity main = openMain();
        assertEquals("您不是VIP，请先登录", text(main, R.id.home_welcome));
        main.findViewById(R.id.tab_me).performClick();
        idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.me_login).getVisibility());

        // After TestServer.login the new main screen shows an ordinary (non-VIP) user whose
        // account name is demo.
        TestServer.login(TestServer.USER, TestServer.PASSWORD);
        main = openMain();
        assertEquals("您不是VIP，VIP可享受特权", text(main, R.id.home_welcome));
        assertEquals("普通用户", text(main, R.id.home_vip_time));
        main.findViewById(R.id.tab_me).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.me_login).getVisibility());
        assertEquals("系统账号:demo", text(main, R.id.me_user_name));
        assertEquals("普通用户", text(main, R.id.vip_time));
        assertEquals(R.drawable.me_no_vip, iconOf(main, R.id.me_vip_image));

        // end is now in seconds plus 30 days (30 × 86400 = 2,592,000 s). Group 9 with that future
        // end time puts the panels in the VIP state, and the expected texts embed end as a plain
        // number.
        int end = (int) (System.currentTimeMillis() / 1000) + 30 * 86400;
        SYWUser.Instance().setGroupId(9);
        SYWUser.Instance().setEndTime(end);
        main = openMain();
        assertEquals("欢迎您，尊贵的VIP会员", text(main, R.id.home_welcome));
        assertEquals("VIP至" + end, text(main, R.id.home_vip_time));
        // In the VIP state the home screen's user name is drawn in the gold colour #e6ab17.
        assertEquals(Color.parseColor("#e6ab17"), ((TextView) main.findViewById(R.id.home_user_name)).getCurrentTextColor());
        main.findViewById(R.id.tab_me).performClick();
        idle(100);
        assertEquals(end + "到期", text(main, R.id.vip_time));
        assertEquals(R.drawable.me_vip, iconOf(main, R.id.me_vip_image));
    }

    @Test
    public void meTabEntriesOpenTheirScreens() {
        MainTabActivity main = openMain();
        main.findViewById(R.id.tab_me).performClick();
        idle(100);
        // entries and screens are parallel arrays in the same way as the home tiles.
        int[] entries = {R.id.me_login, R.id.me_open_vip, R.id.me_open_work, R.id.me_open_setting, R.id.me_open_link};
        Class<?>[] screens = {LoginUserActivity.class, BuyVipActivity.class, FinishedWatermarkActivity.class,
                FontManagerActivity.class, AboutAppActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(main));
        }
        main.findViewById(R.id.me_open_permission).performClick();
        // The permission entry opens the system app-details settings page for this package through
        // a package: URI.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        main.findViewById(R.id.me_open_pingfen).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that nothing resolves, so the second tap takes the app's path where no market is
        // installed: nothing starts and the no_market_installed toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.me_open_pingfen).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.no_market_installed), ShadowToast.getTextOfLatestToast());
    }
}
