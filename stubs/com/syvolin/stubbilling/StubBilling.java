/*
 * Stand-in for the payment service the app pays for VIP through (WeChat Pay / Alipay): the real
 * ones are not available here. It takes no money and always answers unpaid.
 */
package com.syvolin.stubbilling;

import android.content.Context;

import com.syvolin.goods.GoodsVip;

public class StubBilling {

    /** Pays for the goods; true when paid. */
    public static boolean pay(Context context, GoodsVip goods) {
        return false;
    }
}
