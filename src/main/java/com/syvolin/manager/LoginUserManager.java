package com.syvolin.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The logged-in user and the account calls to the server. A WeChat user with a web token comes
 * before a system account. Network calls block: call them off the main thread.
 */
public class LoginUserManager {

    /** The app id sent with WeChat's token refresh. */
    public static final String WEIXIN_APP_ID = "YOUR_WECHAT_APP_ID";

    /** The current user, or null when nobody is logged in. */
    public static SYWUser getLogingUser() {
        if (WeixinUser.Instance().getWebToken() != null) {
            return WeixinUser.Instance();
        }
        if (SYWUser.Instance().getWebToken() != null) {
            return SYWUser.Instance();
        }
        return null;
    }

    public static boolean isLogin() {
        return getLogingUser() != null;
    }

    /** A VIP is in group 9 until its end time (epoch seconds). */
    public static boolean isVIP() {
        SYWUser user = getLogingUser();
        return user != null && user.getGroupId() == 9 && user.getEndTime() > System.currentTimeMillis() / 1000;
    }

    /**
     * Logs in a system account. Returns the server's user record (username, web_token, rules,
     * group_id, from_time, end_time, mt_id, agent_tag), or null when refused.
     */
    public static JSONObject login(String username, String password) {
        JSONObject answer = serverAnswer(MyConstance.SYSTEMUSER_LOGIN_URL,
                "username=" + encode(username) + "&password=" + encode(password));
        return answer == null ? null : answer.optJSONObject("data");
    }

    public static boolean loginOut(String webToken, String username) {
        return serverAnswer(MyConstance.SYSTEMUSER_LOGOUT_URL + "username=" + encode(username)
                + "&web_token=" + encode(webToken), null) != null;
    }

    /**
     * Checks the WeChat user's access token with WeChat; an expired one is renewed with the
     * refresh token. With a working token the profile is read again. False when neither works.
     */
    public static boolean isUserValid(WeixinUser user) {
        JSONObject auth = httpJson(MyConstance.CHECK_ACCESSTOKEN_VALID + "access_token="
                + encode(user.getAccess_token()) + "&openid=" + encode(user.getOpenId()), null);
        if (auth == null) {
            return false;
        }
        if (auth.optInt("errcode", -1) != 0) {
            JSONObject renewed = httpJson(MyConstance.REFRESH_TOKEN + "appid=" + encode(WEIXIN_APP_ID)
                    + "&grant_type=refresh_token&refresh_token=" + encode(user.getRefresh_token()), null);
            if (renewed == null || !renewed.has("access_token")) {
                return false;
            }
            user.setAccess_token(renewed.optString("access_token"));
            user.setRefresh_token(renewed.optString("refresh_token"));
            user.setExpires_in(renewed.optLong("expires_in"));
        }
        JSONObject info = httpJson(MyConstance.GET_USER_INFO + "access_token="
                + encode(user.getAccess_token()) + "&openid=" + encode(user.getOpenId()), null);
        if (info == null || !info.optString("openid").equals(user.getOpenId())) {
            return false;
        }
        user.setNickName(info.optString("nickname"));
        user.setHeadimgurl(info.optString("headimgurl"));
        return true;
    }

    /**
     * Asks the server for the current user's rules, group and term (check_token) on a worker
     * thread; on an answer they are set on the user (main thread) and into the kept record.
     * A refusal or no answer leaves the user as it is.
     */
    public static void updateUserRules(Context context) {
        final SYWUser user = getLogingUser();
        if (user == null) {
            return;
        }
        final String webToken = user.getWebToken();
        final String username = user.getUsername();
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = serverAnswer(MyConstance.SYSTEMUSER_CHECK_TOKEN_URL,
                        "username=" + encode(username) + "&web_token=" + encode(webToken));
                final JSONObject data = answer == null ? null : answer.optJSONObject("data");
                if (data == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getLogingUser() != user || !webToken.equals(user.getWebToken())) {
                            return;
                        }
                        user.setRules(data.optString("rules"));
                        user.setGroupId(data.optInt("group_id"));
                        user.setFromTime(data.optInt("from_time"));
                        user.setEndTime(data.optInt("end_time"));
                        boolean weixin = user instanceof WeixinUser;
                        String kept = weixin ? MyPreferenceUtil.getWeixinUserLocal(app) : MyPreferenceUtil.getSYWUserLocal(app);
                        if (kept == null) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(kept);
                            json.put("rules", data.optString("rules"));
                            json.put("group_id", data.optInt("group_id"));
                            json.put("from_time", data.optInt("from_time"));
                            json.put("end_time", data.optInt("end_time"));
                            if (weixin) {
                                MyPreferenceUtil.setWeixinUserLocal(app, json.toString());
                            } else {
                                MyPreferenceUtil.setSYWUserLocal(app, json.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /** The server's answer when its code is 200, else null (refused or unreachable). */
    public static JSONObject serverAnswer(String url, String postBody) {
        JSONObject answer = httpJson(url, postBody);
        if (answer == null || answer.optInt("code") != 200) {
            return null;
        }
        return answer;
    }

    /** GET, or POST of a form when postBody is not null; the answer as JSON, or null. */
    static JSONObject httpJson(String url, String postBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
