package com.syvolin.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a user's rules (the deciphered JSON the server hands out, e.g. {"vip_video_watermark":0}).
 */
public class RulesAccessManager {

    /** True only when the rules grant the VIP video watermark feature (value 1). */
    public static boolean hasVipVideoWatermark(String rules) {
        if (rules == null) {
            return false;
        }
        try {
            return new JSONObject(rules).optInt("vip_video_watermark", 0) == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
