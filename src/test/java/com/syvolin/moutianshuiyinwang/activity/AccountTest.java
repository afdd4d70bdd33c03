/*
 * Exercises the account screens end to end against the stub server. It covers login from the me
 * tab, restoring kept users when a new process starts, logout from settings, the agent user and
 * money lists, the agent promote page, buying VIP, and the VIP checks on saving a repainted image.
 * Each test starts and ends with both user singletons cleared, and tearDown restores the default
 * uncaught-exception handler. Network answers arrive off the main thread, so tests poll with
 * waitFor and read results from toasts, list rows and the kept preference records.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.AgentUser;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account: login, restore at the next start, logout, the agent and money screens, VIP. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A bare activity used only as a Context for clearing users and for reading and writing the
     * kept records.
     */
    private Activity ctx;
    /**
     * Saved in setUp so tearDown can put it back.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUp() {
        TestServer.ensure();
        ctx = Robolectric.buildActivity(Activity.class).get();
        WeixinUser.Instance().clear(ctx);
        SYWUser.Instance().clear(ctx);
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // AgentAppUIActivity makes itself the handler of every thread
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        WeixinUser.Instance().clear(ctx);
        SYWUser.Instance().clear(ctx);
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) {
        // Runs at most 60 rounds, each of 100 ms looper time plus a 30 ms real sleep, giving
        // background threads time to post back. It returns the final check so the caller can
        // assert on it.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the loop go on.
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private static String toast() {
        // Null when no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The kept record stays, the user in memory goes: what a new process finds. */
    private void newProcess() {
        // Both kept records are read first and written back after the clear, so only the in-memory
        // users are reset.
        String syw = MyPreferenceUtil.getSYWUserLocal(ctx);
        String wx = MyPreferenceUtil.getWeixinUserLocal(ctx);
        WeixinUser.Instance().clear(ctx);
        SYWUser.Instance().clear(ctx);
        MyPreferenceUtil.setSYWUserLocal(ctx, syw);
        MyPreferenceUtil.setWeixinUserLocal(ctx, wx);
        // Old toasts are dropped so a later check sees only what the new start shows.
        ShadowToast.reset();
    }

    private MainTabActivity meTab(ActivityController<MainTabActivity> c) {
        c.setup().get().findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return c.get();
    }

    private static Intent started(Activity from, Class<?> screen) {
        Intent next;
        // Drains the started-activity queue until the wanted screen appears. Intents started
        // before it are discarded, and an empty queue fails the test.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    @Test
    public void loginFromMeTab() throws Exception {
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class);
        MainTabActivity main = meTab(c);
        main.findViewById(R.id.me_login).performClick();
        Intent intent = started(main, LoginUserActivity.class);
        // The tab screen is paused and stopped, as it would be under the login screen, so the
        // later restart and resume refresh it.
        c.pause().stop();
        final LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class, intent).setup().get();
        EditText name = login.findViewById(R.id.login_username);
        EditText password = login.findViewById(R.id.login_password);

        // With only the name filled in, the button must answer at once with a toast.
        name.setText("demo");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("请输入用户名和密码", toast());

        password.setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password is answered after the network round trip, hence waitFor. The screen
        // stays open and nothing is kept.
        assertTrue(waitFor(() -> "登录失败，用户名或密码错误".equals(toast())));
        assertFalse(login.isFinishing());
        assertNull(MyPreferenceUtil.getSYWUserLocal(login));

        password.setText("demo123");
        login.findViewById(R.id.login_button).performClick();
        // Success finishes the login screen and keeps the user as JSON holding the username, agent
        // tag and group id.
        assertTrue(waitFor(login::isFinishing));
        JSONObject kept = new JSONObject(MyPreferenceUtil.getSYWUserLocal(login));
        assertEquals("demo", kept.getString("username"));
        assertEquals("A1001", kept.getString("agent_tag"));
        assertEquals(7, kept.getInt("group_id"));

        // Back on the tab, it must show the logged-in name and the ordinary-user label for group
        // 7, and hide the login button.
        c.restart().resume();
        assertEquals("系统账号:demo", text(main, R.id.me_user_name));
        assertEquals("普通用户", text(main, R.id.vip_time));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.me_login).getVisibility());
    }

    /**
     * The values are concatenated into the JSON, so they must contain no quote. The unionid,
     * web_token and username all derive from the openid; for example, wx_renew gives un_wx_renew
     * and wt_wx_renew.
     */
    private void keepWeixinUser(String openid, String accessToken, String refreshToken) {
        // the record the WeChat sign-in keeps, in the shape the start reads back
        MyPreferenceUtil.setWeixinUserLocal(ctx, "{\"openid\":\"" + openid + "\",\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":7200,\"nickname\":\"微信小红\","
                + "\"sex\":\"2\",\"language\":\"zh_CN\",\"city\":\"杭州\",\"province\":\"浙江\",\"county\":\"中国\","
                + "\"headimgurl\":\"\",\"unionid\":\"un_" + openid + "\",\"web_token\":\"wt_" + openid
                + "\",\"username\":\"" + openid + "\",\"group_id\":7,\"from_time\":0,\"end_time\":0,\"rules\":\"\"}");
    }

    @Test
    public void keptUsersAreRestoredAtNextStart() {
        // The demo login's web token is noted so the restore can be shown to bring back that same
        // token.
        TestServer.login("demo", "demo123");
        String token = SYWUser.Instance().getWebToken();
        newProcess();
        // Marking the app as used before skips the first-use path, so the splash screen restores
        // the kept system user and shows its toast.
        MyPreferenceUtil.setFirstUse(ctx, "false");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("系统账号登录成功.", toast());
        assertTrue(LoginUserManager.isLogin());
        assertEquals(token, SYWUser.Instance().getWebToken());
        assertEquals("A1001", SYWUser.Instance().getAgentTag());

        // a kept WeChat user comes first; its expired access token is renewed
        keepWeixinUser("wx_renew", "at_renew_55d0", "rt_renew_c8e1");
        newProcess();
        final MainTabActivity main = meTab(Robolectric.buildActivity(MainTabActivity.class));
        // The renewal runs off the main thread, so the check waits. Afterwards the Weixin user is
        // the one logged in, and its access token has changed.
        assertTrue(waitFor(() -> LoginUserManager.isLogin()));
        assertTrue(LoginUserManager.getLogingUser() instanceof WeixinUser);
        assertFalse("at_renew_55d0".equals(WeixinUser.Instance().getAccess_token()));
        assertEquals("系统账号:wx_renew", text(main, R.id.me_user_name));
        assertEquals("微信小红", text(main, R.id.me_nick_name));

        keepWeixinUser("wx_expired", "at_expired_2b7e", "rt_expired_0a44");
        newProcess();
        final MainTabActivity again = meTab(Robolectric.buildActivity(MainTabActivity.class));
        // When this record's tokens are refused, the start shows the expiry toast and leaves
        // nobody logged in, so the login button shows again.
        assertTrue(waitFor(() -> "微信自动授权登录过期，请重新登录".equals(toast())));
        assertFalse(LoginUserManager.isLogin());
        assertEquals(View.VISIBLE, again.findViewById(R.id.me_login).getVisibility());
    }

    /**
     * Opens the me tab and follows its settings button into a FontManagerActivity built from the
     * intent the tab started.
     */
    private FontManagerActivity settings() {
        MainTabActivity main = meTab(Robolectric.buildActivity(MainTabActivity.class));
        main.findViewById(R.id.me_open_setting).performClick();
        return Robolectric.buildActivity(FontManagerActivity.class, started(main, FontManagerActivity.class))
                .setup().get();
    }

    @Test
    public void logoutFromSettings() {
        TestServer.login("demo", "demo123");
        String token = SYWUser.Instance().getWebToken();
        // The kept record and token are saved so the same user can be put back after logout.
        String kept = MyPreferenceUtil.getSYWUserLocal(ctx);
        FontManagerActivity font = settings();
        View exit = font.findViewById(R.id.exit_login_setting);
        assertEquals(View.VISIBLE, font.findViewById(R.id.user_login_layout).getVisibility());
        exit.performClick();
        assertTrue(waitFor(() -> "退出登录成功!".equals(toast())));
        assertEquals(View.INVISIBLE, exit.getVisibility());
        assertFalse(LoginUserManager.isLogin());
        // A successful logout removes both kept records and hides the exit button.
        assertNull(MyPreferenceUtil.getSYWUserLocal(ctx));
        assertNull(MyPreferenceUtil.getWeixinUserLocal(ctx));

        // the server has ended that token: a second logout with it is refused and keeps the user
        MyPreferenceUtil.setSYWUserLocal(ctx, kept);
        // Only the name, token and kept record are restored. The refused logout must leave all
        // three as they are, which the checks below compare.
        SYWUser.Instance().setUserName("demo");
        SYWUser.Instance().setWebToken(token);
        FontManagerActivity again = settings();
        again.findViewById(R.id.exit_login_setting).performClick();
        assertTrue(waitFor(() -> "退出登录失败!".equals(toast())));
        assertTrue(LoginUserManager.isLogin());
        assertEquals(kept, MyPreferenceUtil.getSYWUserLocal(ctx));
        assertEquals(View.VISIBLE, again.findViewById(R.id.exit_login_setting).getVisibility());
    }

    private static TextView row(ListView list, int position, int id) {
        // getChildAt counts only rows on screen, so positions match list positions only while the
        // list is scrolled to the top.
        return (TextView) list.getChildAt(position).findViewById(id);
    }

    @Test
    public void agentUsersUnderOwnTag() {
        TestServer.login("demo", "demo123");
        Intent intent = new Intent().putExtra("self_agent_tag", "A1001");
        AgentUserActivity screen = Robolectric.buildActivity(AgentUserActivity.class, intent).setup().get();
        final ListView list = screen.findViewById(R.id.vipUserListView);
        // Waits for all three rows and for the images of the first and third rows, which load
        // after the list is filled.
        assertTrue(waitFor(() -> list.getChildCount() == 3
                && ((ImageView) list.getChildAt(0).findViewById(R.id.vip_img)).getDrawable() != null
                && ((ImageView) list.getChildAt(2).findViewById(R.id.vip_img)).getDrawable() != null));
        assertEquals("lina", row(list, 0, R.id.vip_username).getText().toString());
        assertEquals("普通用户", row(list, 0, R.id.group_id).getText().toString());
        assertEquals("王伟", row(list, 1, R.id.vip_nickname).getText().toString());
        assertEquals("VIP", row(list, 2, R.id.group_id).getText().toString());
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.vip_img)).getDrawable() instanceof BitmapDrawable);
        // The second row's user has no image, so the row keeps the default background and no
        // drawable.
        ImageView noAvatar = list.getChildAt(1).findViewById(R.id.vip_img);
        assertNull(noAvatar.getDrawable());
        assertEquals(R.drawable.default_img, shadowOf(noAvatar.getBackground()).getCreatedFromResId());
        // Downloaded images are written to the temp image folder, one file at least for each of
        // the two images loaded.
        File[] cached = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)).listFiles();
        assertNotNull(cached);
        assertTrue(cached.length >= 2);
        // A recycled row keeps nothing of the user it showed before.
        AgentUserActivity.AgentUserListAdapter users = screen.new AgentUserListAdapter(screen, new ArrayList<>(
                Arrays.asList(new AgentUser("u", "N", "t", 9, null), new AgentUser(null, null, null, 8, null))));
        // Builds row 0 with a full user, then reuses that view for row 1, whose user has nulls.
        // Every text field must then be empty, not still showing row 0.
        View recycled = users.getView(1, users.getView(0, null, list), list);
        for (int id : new int[]{R.id.vip_username, R.id.vip_nickname, R.id.from_time, R.id.group_id}) {
            assertEquals("", ((TextView) recycled.findViewById(id)).getText().toString());
        }

        // sunli's tag has nobody under it
        TestServer.login("sunli", "sun111");
        // A tag with nobody under it gives a toast instead of rows.
        Robolectric.buildActivity(AgentUserActivity.class, new Intent().putExtra("self_agent_tag", "A1003")).setup();
        assertTrue(waitFor(() -> "没有用户，请努力推广".equals(toast())));
    }

    @Test
    public void moneyListsOfLoggedInUser() {
        TestServer.login("demo", "demo123");
        MoneyDetailActivity own = Robolectric.buildActivity(MoneyDetailActivity.class).setup().get();
        final ListView ownList = own.findViewById(R.id.vipUserListView);
        assertTrue(waitFor(() -> ownList.getChildCount() == 3));
        // Rows show a 1-based number, the name, the amount with two decimals and the time to the
        // minute.
        assertEquals("1", row(ownList, 0, R.id.make_money_number).getText().toString());
        assertEquals("分享奖励", row(ownList, 0, R.id.name).getText().toString());
        assertEquals("1.50", row(ownList, 0, R.id.total_make_money).getText().toString());
        assertEquals("2024-03-09 09:10", row(ownList, 0, R.id.make_money_time).getText().toString());
        assertEquals("3", row(ownList, 2, R.id.make_money_number).getText().toString());

        // The agent money screen uses the same list id and lays out the demo account's two agent
        // entries.
        MoneyDetailAgentActivity agent = Robolectric.buildActivity(MoneyDetailAgentActivity.class).setup().get();
        final ListView agentList = agent.findViewById(R.id.vipUserListView);
        assertTrue(waitFor(() -> agentList.getChildCount() == 2));
        assertEquals("代理收入明细（最新）", text(agent, R.id.detail_title));
        assertEquals("代理分成 lina", row(agentList, 1, R.id.name).getText().toString());
        assertEquals("12.80", row(agentList, 1, R.id.total_make_money).getText().toString());
    }

    @Test
    public void agentPromotePageAndShare() {
        // With nobody logged in, the promote screen shows a toast and loads nothing in the web
        // view.
        AgentAppUIActivity none = Robolectric.buildActivity(AgentAppUIActivity.class).setup().get();
        assertEquals("用户退出登录了，请重新登录!", toast());
        assertNull(shadowOf((WebView) none.findViewById(R.id.document_content)).getLastLoadedUrl());

        TestServer.login("demo", "demo123");
        AgentAppUIActivity page = Robolectric.buildActivity(AgentAppUIActivity.class).setup().get();
        // The page URL is the promote prefix followed by syw_ and the username.
        String url = MyConstance.GET_AGENT_PROMOTE_URL + "syw_demo";
        WebView web = page.findViewById(R.id.document_content);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A link tapped on the page opens in it.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (o, m, args) -> Uri.parse(url + "&p=2"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tap);
        assertEquals(url + "&p=2", shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.share_agent_app).performClick();
        // Sharing goes through a chooser that wraps a SEND intent whose text holds the page URL.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("水印王"));
    }

    @Test
    public void buyVipNeedsLoginAndStaysUnpaid() {
        MainTabActivity main = meTab(Robolectric.buildActivity(MainTabActivity.class));
        main.findViewById(R.id.me_open_vip).performClick();
        BuyVipActivity out = Robolectric.buildActivity(BuyVipActivity.class, started(main, BuyVipActivity.class))
                .setup().get();
        // Without a login, the buy screen shows a toast and finishes itself.
        assertEquals("请先登录", toast());
        assertTrue(out.isFinishing());

        TestServer.login("demo", "demo123");
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class).setup().get();
        final ListView goods = buy.findViewById(R.id.buy_vip_list);
        // Four goods come from the server. Each row shows the name, the price with two decimals
        // and the term.
        assertTrue(waitFor(() -> goods.getChildCount() == 4));
        assertEquals("VIP月卡", row(goods, 0, R.id.buy_vip_name).getText().toString());
        assertEquals("¥18.00", row(goods, 0, R.id.buy_vip_price).getText().toString());
        assertEquals("1个月", row(goods, 0, R.id.buy_vip_days).getText().toString());
        assertEquals("一年送2个月", row(goods, 3, R.id.buy_vip_days).getText().toString());

        // Tapping a good completes no payment here, so the group id stays 7 and the user is not
        // VIP.
        shadowOf(goods).performItemClick(3);
        assertEquals("支付未完成", toast());
        assertFalse(LoginUserManager.isVIP());
        assertEquals(7, SYWUser.Instance().getGroupId());
    }

    private String repaintSave() {
        // The toast is reset first so waitFor stops at this save's own toast.
        ShadowToast.reset();
        RepaintImageActivity repaint = Robolectric.buildActivity(RepaintImageActivity.class).setup().get();
        repaint.findViewById(R.id.save_inpaint).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return toast();
    }

    @Test
    public void vipChecksOfRepaintAfterTrial() {
        // Setting the save count to the maximum uses up the free trial, so each save goes on to
        // the login and VIP checks.
        MyConfig.setRepaintPictureSaveCount(RuntimeEnvironment.getApplication(), MyConfig.MAX_SAVE_VIDEO_COUNT);
        assertEquals("请先登录", repaintSave());

        TestServer.login("demo", "demo123");
        assertEquals("此功能需要开通VIP会员", repaintSave());

        // a VIP term with the server's rules for an ordinary user: no watermark removal
        SYWUser user = SYWUser.Instance();
        // Group 9 with an end time one hour ahead makes the user VIP, but the rules kept from
        // login grant no watermark removal.
        user.setGroupId(9);
        user.setEndTime((int) (System.currentTimeMillis() / 1000) + 3600);
        assertEquals("您的VIP权限不包含去水印功能", repaintSave());

        // only a user this test builds, whose rules grant it, gets to the save (nothing to save)
        user.setRules(SecurityUtil.encrypt("{\"vip_video_watermark\":1}", user.getWebToken()));
        assertEquals("保存失败！", repaintSave());
    }
}
