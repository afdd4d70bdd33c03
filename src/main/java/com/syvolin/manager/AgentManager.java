package com.syvolin.manager;

import com.syvolin.model.AgentUser;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An agent's promotion page, promoted users and income. The lists are network calls: not on the
 * main thread.
 */
public class AgentManager {

    /** The name of the agent's app; the server's promote page is found by it (URL-safe). */
    public static String getApkName(String username) {
        return LoginUserManager.encode("syw_" + username);
    }

    /** The agent's income records; empty when refused. */
    public static ArrayList<MoneyDetail> getUserMakeMoneyAgentList(String username, String webToken) {
        return CoinManager.getMoneyList(MyConstance.GET_USER_MAKE_MONEY_ORDERS_AGENT, username, webToken);
    }

    /**
     * The users promoted under selfAgentTag, which must be the agent's own tag. Null when the
     * server refuses or there are none.
     */
    public static ArrayList<AgentUser> getAgentUsersList(String username, String webToken, String selfAgentTag) {
        JSONObject answer = LoginUserManager.serverAnswer(MyConstance.GET_AGENT_USERS_LIST + "?username="
                + LoginUserManager.encode(username) + "&web_token=" + LoginUserManager.encode(webToken)
                + "&agent_tag=" + LoginUserManager.encode(selfAgentTag) + "&page=1&size=" + CoinManager.PAGE_SIZE, null);
        JSONObject data = answer == null ? null : answer.optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (list == null || list.length() == 0) {
            return null;
        }
        ArrayList<AgentUser> users = new ArrayList<AgentUser>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.optJSONObject(i);
            String img = u.optString("small_img_url");
            users.add(new AgentUser(u.optString("username"), u.optString("nickname"), u.optString("update_time"),
                    u.optInt("group_id"), img.isEmpty() ? null : img));
        }
        return users;
    }
}
