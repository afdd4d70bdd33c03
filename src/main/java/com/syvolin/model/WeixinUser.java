/*
 * Keeps the WeChat user as one shared object, separate from SYWUser's, that LoginUserManager
 * checks before the system account. WeChat's tokens are renewed and the nickname and head image
 * address refreshed by LoginUserManager.isUserValid; the head image address feeds getHeadImgBitmap
 * through CoverImageManager's cache. clear wipes both the inherited account fields and WeChat's
 * fields, and drops the WeChat record from preferences.
 */
package com.syvolin.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.utils.MyPreferenceUtil;

/**
 * The user signed in through WeChat (one per process): WeChat's tokens and profile on top of the
 * account fields of SYWUser.
 */
public class WeixinUser extends SYWUser {

    /**
     * Its own static field, so WeixinUser.Instance and SYWUser.Instance return two different
     * objects.
     */
    private static WeixinUser instance;

    private String openId;
    private String access_token;
    private String refresh_token;
    /**
     * Stored as WeChat's refresh answer gives it; no code here reads it back.
     */
    private long expires_in;
    private String nickName;
    private String sex;
    private String language;
    private String city;
    private String province;
    private String country;
    private String headimgurl;
    private String unionid;

    public static WeixinUser Instance() {
        if (instance == null) {
            instance = new WeixinUser();
        }
        return instance;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public String getNickname() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    /** The head image, kept in dir after the first download; null without one. Not on the UI thread. */
    public Bitmap getHeadImgBitmap(String dir) {
        // A missing or empty address returns at once, with no download and no cache file.
        if (headimgurl == null || headimgurl.isEmpty()) {
            return null;
        }
        // Sizes of 0 keep the picture as downloaded; the file is named by the MD5 of the address,
        // so it is fetched again only when absent from dir.
        return CoverImageManager.loadCachedBitmap(headimgurl, dir, 0, 0);
    }

    @Override
    public void clear(Context c) {
        // Clears the WeChat record only; the system account's record is cleared by
        // SYWUser.Instance().clear.
        reset();
        MyPreferenceUtil.setWeixinUserLocal(c, null);
    }

    @Override
    protected void reset() {
        // Clearing the inherited webToken first is what makes getLogingUser stop returning this
        // user.
        super.reset();
        openId = null;
        access_token = null;
        refresh_token = null;
        expires_in = 0;
        nickName = null;
        sex = null;
        language = null;
        city = null;
        province = null;
        country = null;
        headimgurl = null;
        unionid = null;
    }
}
