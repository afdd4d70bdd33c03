/*
 * Keeps the system-account user as one shared object whose fields are set after login and updated
 * by LoginUserManager.updateUserRules. A non-null webToken is what LoginUserManager takes as
 * logged in, and groupId with endTime decide VIP. clear wipes the fields and the kept preference
 * record together.
 */
package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

/**
 * The user logged in with a system account (one per process). Times are epoch seconds; group 9
 * is VIP, 7 an ordinary user.
 */
public class SYWUser {

    private static SYWUser instance;

    private String username;
    private String webToken;
    private String rules;
    private int groupId;
    private int fromTime;
    private int endTime;
    private String mtId;
    private String agentTag;

    /**
     * Created on first call and then returned again; WeixinUser keeps its own separate instance.
     */
    public static SYWUser Instance() {
        if (instance == null) {
            instance = new SYWUser();
        }
        return instance;
    }

    public String getUsername() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getWebToken() {
        return webToken;
    }

    public void setWebToken(String webToken) {
        this.webToken = webToken;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFromTime(int fromTime) {
        this.fromTime = fromTime;
    }

    /**
     * Compared with the current epoch second to tell whether a VIP term is still running.
     */
    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setMtId(String mtId) {
        this.mtId = mtId;
    }

    public String getAgentTag() {
        return agentTag;
    }

    public void setAgentTag(String agentTag) {
        this.agentTag = agentTag;
    }

    /** Logs this user out here: forgets the fields and the kept record. */
    public void clear(Context c) {
        reset();
        MyPreferenceUtil.setSYWUserLocal(c, null);
    }

    /**
     * Protected so that WeixinUser can chain it; after it runs getWebToken is null and the user
     * counts as logged out.
     */
    protected void reset() {
        username = null;
        webToken = null;
        rules = null;
        groupId = 0;
        fromTime = 0;
        endTime = 0;
        mtId = null;
        agentTag = null;
    }
}
