/*
 * Refuses entry when no user is logged in; otherwise fetches the VIP goods on a worker thread and
 * passes the list through a main-thread Handler to the list view. A tap on a row hands that goods
 * item to the billing stub and, when it reports paid, refreshes the user's rules. The progress bar
 * stays until the fetch answers, whatever the outcome.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.GoodsVip;
import com.syvolin.manager.CoinManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;
import com.syvolin.stubbilling.StubBilling;

import java.util.ArrayList;

/**
 * Lists the VIP terms on sale for the logged-in user; tapping one pays for it.
 */
public class BuyVipActivity extends Activity {

    private static final int GOODS_END = 1;

    private ListView goodsListView;
    private ProgressBar loadingProgressBar;

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch the
     * views that the worker thread must not.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GOODS_END) {
                loadingProgressBar.setVisibility(View.GONE);
                ArrayList<GoodsVip> goods = (ArrayList<GoodsVip>) msg.obj;
                // A null list means the fetch failed; an empty list is still set as the adapter
                // and just shows no rows.
                if (goods == null) {
                    Toast.makeText(BuyVipActivity.this, R.string.account_goods_failed, Toast.LENGTH_SHORT).show();
                } else {
                    goodsListView.setAdapter(new GoodsAdapter(BuyVipActivity.this, goods));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing and returning before setContentView means no views are built and no fetch
        // thread is started.
        if (!LoginUserManager.isLogin()) {
            Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_buy_vip);
        goodsListView = (ListView) findViewById(R.id.buy_vip_list);
        loadingProgressBar = (ProgressBar) findViewById(R.id.buy_vip_progress);
        findViewById(R.id.buy_vip_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition asks the adapter, so the cast holds while GoodsAdapter is the
                // list's adapter.
                pay((GoodsVip) parent.getItemAtPosition(position));
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The list, or null, travels in msg.obj to the handler above.
                mHandler.sendMessage(mHandler.obtainMessage(GOODS_END, CoinManager.getVipGoodsList()));
            }
        }).start();
    }

    private void pay(GoodsVip goods) {
        // Any false result shows the unpaid toast and leaves the user's rules as they were.
        if (StubBilling.pay(this, goods)) {
            Toast.makeText(this, R.string.account_pay_paid, Toast.LENGTH_SHORT).show();
            // the server decides what a payment grants
            LoginUserManager.updateUserRules(this);
        } else {
            Toast.makeText(this, R.string.account_pay_unpaid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so the adapter holds only the context it is given, not the enclosing activity.
     */
    private static class GoodsAdapter extends MyAbstractAdapter<GoodsVip> {

        GoodsAdapter(Context context, ArrayList<GoodsVip> goodsList) {
            super(context, goodsList, R.layout.buy_vip_list_item);
        }

        /**
         * Fills one row: the name, the price with two decimals (12.5 becomes ¥12.50) and the days
         * text.
         */
        @Override
        public void convert(ViewHolder helper, GoodsVip goods, int position) {
            ((TextView) helper.getView(R.id.buy_vip_name)).setText(goods.getName());
            ((TextView) helper.getView(R.id.buy_vip_price)).setText(String.format("¥%.2f", goods.getPrice()));
            ((TextView) helper.getView(R.id.buy_vip_days)).setText(goods.getDaysString());
        }
    }
}
