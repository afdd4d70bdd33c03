/*
 * Fetches money records and VIP goods from the server through LoginUserManager.serverAnswer, which
 * yields null unless the answer's code is 200, then turns each JSON entry into a MoneyDetail or
 * GoodsVip. Both money lists share getMoneyList, which only asks for page 1 with PAGE_SIZE
 * records, so records beyond the first 100 are never fetched. A missing list gives an empty money
 * list but a null goods list.
 */
package com.syvolin.manager;

import com.syvolin.goods.GoodsVip;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Money and goods lists from the server. Network calls: not on the main thread.
 */
public class CoinManager {

    /** How many records one list request asks for. */
    static final int PAGE_SIZE = 100;

    /** The user's earnings, newest first; empty when refused. */
    public static ArrayList<MoneyDetail> getUserMakeMoneyList(String username, String webToken) {
        return getMoneyList(MyConstance.GET_USER_MAKE_MONEY_ORDERS, username, webToken);
    }

    /** The VIP terms on sale, or null when the server gives none. */
    public static ArrayList<GoodsVip> getVipGoodsList() {
        JSONObject answer = LoginUserManager.serverAnswer(MyConstance.GET_PREPAY_FUNCTION, null);
        // The goods sit directly in the answer's data array, whereas money records sit under
        // data.list.
        JSONArray list = answer == null ? null : answer.optJSONArray("data");
        if (list == null || list.length() == 0) {
            return null;
        }
        ArrayList<GoodsVip> goods = new ArrayList<GoodsVip>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            // Missing fields read as 0 or empty text, and a missing price as NaN.
            goods.add(new GoodsVip(g.optInt("id"), g.optInt("kind"), g.optInt("number"), g.optString("name"),
                    g.optDouble("price"), g.optInt("group_id"), g.optInt("days")));
        }
        return goods;
    }

    /**
     * Also used by AgentManager; url chooses which list, and both credentials are URL-encoded into
     * the query.
     */
    static ArrayList<MoneyDetail> getMoneyList(String url, String username, String webToken) {
        ArrayList<MoneyDetail> details = new ArrayList<MoneyDetail>();
        // Example: username "a b" is sent as username=a+b with page=1 and size=100.
        JSONObject answer = LoginUserManager.serverAnswer(url + "?username=" + LoginUserManager.encode(username)
                + "&web_token=" + LoginUserManager.encode(webToken) + "&page=1&size=" + PAGE_SIZE, null);
        JSONObject data = answer == null ? null : answer.optJSONObject("data");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (list == null) {
            return details;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            details.add(new MoneyDetail(m.optString("name"), m.optString("money"), m.optString("time")));
        }
        return details;
    }
}
