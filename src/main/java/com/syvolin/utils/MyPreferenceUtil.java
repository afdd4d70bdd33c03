/*
 * Persists small app values in Android SharedPreferences through static setter and getter pairs
 * that share a key and a preferences file. Three files are used: alert_tag for the first-use flag,
 * weixin for the WeChat user and code, and syw for everything else, including cached class content
 * and per-user codes. Each setter opens its file, puts one value and calls commit(), which writes
 * to disk synchronously on the calling thread. The getters return null for an absent string and 0
 * for the absent int.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceUtil {

    /**
     * SYW_TAG and WEIXIN_TAG are preference file names, so a key stored in one file never collides
     * with the same key in the other.
     */
    public static final String SYW_TAG = "syw";
    public static final String WEIXIN_TAG = "weixin";
    public static final String SYW_USER = "syw_user";
    public static final String WEIXIN_USER = "weixin_user";
    public static final String WEIXIN_CODE = "weixin_code";
    /**
     * Used as key suffixes: the per-user setters and getters prepend the user id, giving one entry
     * per user.
     */
    public static final String USER_INVITED_CODE = "invited_code";
    public static final String USER_COMMENT_CODE = "comment_code";
    public static final String USER_LONG_CLICK_CODE = "long_press_code";
    public static final String ALL_CLASS_CONTENT = "all_class_content";
    public static final String ALL_TEMPLATE_CLASS = "all_template_class";

    //is first use
    public static final String ALERT_TAG = "alert_tag";
    /**
     * Key inside the alert_tag file; it is the only key this class writes there.
     */
    public static final String ALERT_FIRST = "alert_first";

    /**
     * Stores the flag as a string; passing null removes the key, after which getFirstUse again
     * returns null.
     */
    public static void setFirstUse(Context c, String first) {
        SharedPreferences shared = c.getSharedPreferences(ALERT_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(ALERT_FIRST,first);
        // commit() blocks until the write finishes; its boolean result is not used by these
        // setters.
        editor.commit();
    }

    public static String getFirstUse(Context c) {
        SharedPreferences shared = c.getSharedPreferences(ALERT_TAG, Context.MODE_PRIVATE);
        return shared.getString(ALERT_FIRST, null);
    }

    /**
     * Stored as an int in the syw file, unlike the other codes, which are strings.
     */
    public static void setUserLongClickCode(Context c,int code) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(USER_LONG_CLICK_CODE,code);
        editor.commit();
    }

    public static int getUserLongClickCode(Context c) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        // Returns 0 both when nothing was stored and when 0 was stored, so the two cases read the
        // same.
        return shared.getInt(USER_LONG_CLICK_CODE, 0);
    }

    public static void setSYWUserLocal(Context c,String sywUser) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(SYW_USER,sywUser);
        editor.commit();
    }

    /**
     * Returns whatever string setSYWUserLocal last committed, or null if nothing was stored.
     */
    public static String getSYWUserLocal(Context c) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        return shared.getString(SYW_USER, null);
    }

    public static void setWeixinUserLocal(Context c,String weiXinUser) {
        SharedPreferences shared = c.getSharedPreferences(WEIXIN_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(WEIXIN_USER,weiXinUser);
        editor.commit();
    }

    public static String getWeixinUserLocal(Context c) {
        SharedPreferences shared = c.getSharedPreferences(WEIXIN_TAG, Context.MODE_PRIVATE);
        return shared.getString(WEIXIN_USER, null);
    }

    /**
     * The code goes to the weixin file, not syw, so only getWeixinCode reads it back.
     */
    public static void setWexinCode(Context c,String code) {

        SharedPreferences shared = c.getSharedPreferences(WEIXIN_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(WEIXIN_CODE,code);
        editor.commit();
    }

    public static String getWeixinCode(Context c) {

        SharedPreferences shared = c.getSharedPreferences(WEIXIN_TAG, Context.MODE_PRIVATE);
        return shared.getString(WEIXIN_CODE, null);
    }

    /**
     * Caches a whole content string under one key; each call replaces the previous value entirely.
     */
    public static void setAllStickClassContent(Context c, String content) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(ALL_CLASS_CONTENT,content);
        editor.commit();
    }

    public static String getAllStickClassContent(Context c) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        return shared.getString(ALL_CLASS_CONTENT,null);
    }

    public static void setAllTemplateClassContent(Context c, String content) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(ALL_TEMPLATE_CLASS,content);
        editor.commit();
    }

    public static String getAllTemplateClassContent(Context c) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        return shared.getString(ALL_TEMPLATE_CLASS,null);
    }

    public static void setUserInvitedCodeLocal(Context c, String userId, String userCode) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // The key is the user id followed by the suffix, so user id 42 gives key 42invited_code; a
        // null id gives nullinvited_code, because string concatenation turns null into the text
        // null.
        editor.putString(userId + USER_INVITED_CODE, userCode);
        editor.commit();
    }

    public static void setUserCommentCodeLocal(Context c, String userId, String userCode) {
        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(userId + USER_COMMENT_CODE, userCode);
        editor.commit();
    }

    /**
     * Must be given the same userId string used when storing, since the key is rebuilt by the same
     * concatenation; a missing entry yields null.
     */
    public static String getUserInvitedCode(Context c,String userId) {

        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        return shared.getString(userId+USER_INVITED_CODE,null);
    }

    /**
     * Reads this user's comment_code key, returning null when setUserCommentCodeLocal was never
     * called for that id.
     */
    public static String getUserCommentCode(Context c,String userId) {

        SharedPreferences shared = c.getSharedPreferences(SYW_TAG, Context.MODE_PRIVATE);
        return shared.getString(userId+USER_COMMENT_CODE,null);
    }
}
