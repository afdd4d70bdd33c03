package com.syvolin.model;

/**
 * A user promoted under an agent's tag, as the agent's user list shows it.
 */
public class AgentUser {

    private String username;
    private String nickname;
    private String updateTime;
    private int groupId;
    private String smallImgUrl;

    public AgentUser(String username, String nickname, String updateTime, int groupId, String smallImgUrl) {
        this.username = username;
        this.nickname = nickname;
        this.updateTime = updateTime;
        this.groupId = groupId;
        this.smallImgUrl = smallImgUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The avatar's address, or null when the user has none. */
    public String getSmallImgUrl() {
        return smallImgUrl;
    }
}
