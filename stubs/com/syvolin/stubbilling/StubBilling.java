/*
 * Stand-in for the payment service the app pays for VIP through (WeChat Pay / Alipay): the real
 * ones are not available here. It takes no money and answers unpaid; only a test's own call to
 * setPaidForTest makes it answer paid.
 */
package com.syvolin.stubbilling;

import android.content.Context;

import com.syvolin.goods.GoodsVip;

public class StubBilling {

    private static boolean paid = false;

    /** Pays for the goods; true when paid. */
    public static boolean pay(Context context, GoodsVip goods) {
        return paid;
    }

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
