/*
 * Checks the account rules against the stub server that TestServer starts. The rules blob decrypts
 * only with the web token it was encrypted under. A VIP term past its end time, or a logged-out
 * token, grants nothing. An agent can list users only under its own tag and with its own token.
 * Every test starts and ends with the Weixin and system user singletons cleared, so no login
 * carries over to the next test.
 */
package com.syvolin.manager;

import com.syvolin.model.AgentUser;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.utils.SecurityUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the account screens rest on: the rules cipher, expiry, the agent-tag filter. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * The server must be up before any manager call, because the app's URLs come from the system
     * properties that ensure sets. reset then clears both user singletons, so each test starts
     * with nobody logged in.
     */
    @Before
    public void setUp() {
        TestServer.ensure();
        reset();
    }

    @After
    public void reset() {
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rulesOpenOnlyWithTheirSessionsToken() throws Exception {
        String grant = "{\"vip_video_watermark\":1}";
        // The grant is encrypted under token-a, and decrypt must return it unchanged with that
        // same key.
        String rules = SecurityUtil.encrypt(grant, "token-a");
        assertEquals(grant, SecurityUtil.decrypt(rules, "token-a"));
        assertTrue(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(rules, "token-a")));
        // A wrong key makes decrypt return null rather than throw.
        assertNull(SecurityUtil.decrypt(rules, "token-b"));
        // hasVipVideoWatermark receives null here and must answer false, not fail.
        assertFalse(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(rules, "token-b")));
        char[] bent = rules.toCharArray();
        // One character of the cipher text is changed: at index 20, an A becomes B and anything
        // else becomes A. Decryption must then fail even with the right token, so a tampered rules
        // string is refused.
        bent[20] = bent[20] == 'A' ? 'B' : 'A';
        assertNull(SecurityUtil.decrypt(new String(bent), "token-a"));

        // the server's rules for an ordinary user open with that login's token and grant nothing
        JSONObject first = LoginUserManager.login("demo", "demo123");
        // Two logins of the same user must give different web tokens, since the first login's
        // rules must not open with the second token.
        JSONObject second = LoginUserManager.login("demo", "demo123");
        String plain = SecurityUtil.decrypt(first.getString("rules"), first.getString("web_token"));
        assertNotNull(plain);
        assertFalse(RulesAccessManager.hasVipVideoWatermark(plain));
        assertNull(SecurityUtil.decrypt(first.getString("rules"), second.getString("web_token")));
    }

    @Test
    public void endedTermsAndTokensAreRefused() {
        SYWUser user = SYWUser.Instance();
        user.setUserName("built");
        user.setWebToken("t");
        user.setGroupId(9);
        // The end time is in seconds since the epoch, cast to int. One minute in the past must
        // leave group 9 not VIP, and one hour ahead must make it VIP.
        user.setEndTime((int) (System.currentTimeMillis() / 1000) - 60);
        assertFalse(LoginUserManager.isVIP());
        user.setEndTime((int) (System.currentTimeMillis() / 1000) + 3600);
        assertTrue(LoginUserManager.isVIP());

        // WeChat: an expired access token with an expired refresh token is not renewed
        WeixinUser wx = WeixinUser.Instance();
        // With these tokens, isUserValid must return false and leave the stored access token as it
        // was.
        wx.setOpenId("wx_expired");
        wx.setAccess_token("at_expired_2b7e");
        wx.setRefresh_token("rt_expired_0a44");
        assertFalse(LoginUserManager.isUserValid(wx));
        assertEquals("at_expired_2b7e", wx.getAccess_token());

        // a web token the server has logged out opens no list
        JSONObject login = LoginUserManager.login("demo", "demo123");
        String token = login.optString("web_token");
        // Before logout, the demo token opens three money entries.
        assertEquals(3, CoinManager.getUserMakeMoneyList("demo", token).size());
        assertTrue(LoginUserManager.loginOut(token, "demo"));
        // A second logout with the ended token must be refused.
        assertFalse(LoginUserManager.loginOut(token, "demo"));
        // After logout, every list call with that token must come back empty or null rather than
        // with data.
        assertTrue(CoinManager.getUserMakeMoneyList("demo", token).isEmpty());
        assertTrue(AgentManager.getUserMakeMoneyAgentList("demo", token).isEmpty());
        assertNull(AgentManager.getAgentUsersList("demo", token, "A1001"));
    }

    @Test
    public void agentListKeepsToTheAgentsOwnTag() {
        String demo = LoginUserManager.login("demo", "demo123").optString("web_token");
        String lina = LoginUserManager.login("lina", "lina456").optString("web_token");
        // The demo user's valid token must not open another tag, and another user's token must not
        // open demo's own tag.
        assertNull(AgentManager.getAgentUsersList("demo", demo, "A1002"));
        assertNull(AgentManager.getAgentUsersList("demo", lina, "A1001"));
        ArrayList<AgentUser> under = AgentManager.getAgentUsersList("lina", lina, "A1002");
        assertEquals(1, under.size());
        assertEquals("chenjie", under.get(0).getUsername());
        // The single user under the second account's tag has no small image URL, and the model
        // keeps it as null.
        assertNull(under.get(0).getSmallImgUrl());
    }
}
