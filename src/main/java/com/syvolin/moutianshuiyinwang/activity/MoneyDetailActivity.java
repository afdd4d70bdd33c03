/*
 * Shows the logged-in user's money detail records in a list. onCreate finds the views and starts a
 * worker thread. That thread sends BEGIN_LOADING, fetches the records from CoinManager using the
 * user's name and web token, then sends END_LOADING with the list attached. The main-thread
 * handler turns those two messages into showing the progress bar, then hiding it and binding a new
 * adapter. The adapter reuses row views through a holder and numbers rows from 1.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.manager.CoinManager;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.MoneyDetail;
import com.syvolin.moutianshuiyinwang.R;

import java.util.ArrayList;

public class MoneyDetailActivity extends Activity {

    /**
     * Message codes, always sent in this order by the worker thread: the progress bar shows before
     * the fetch starts and hides once the list is ready.
     */
    private final int BEGIN_LOADING = 1;
    private final int END_LOADING = 2;
    private ListView listView;
    private ProgressBar loadingStickView;
    private TextView titleTextView;
    private Button backButton;
    private MoneyDetailActivity.MoneyDetailListAdapter detailAdapter = null;

    /**
     * The handler is built while the activity is constructed on the main thread, so it is bound to
     * that thread's looper and handleMessage runs on the UI thread. This is why the worker thread
     * changes views only by sending messages here.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == END_LOADING) {
                loadingStickView.setVisibility(View.GONE);
                // msg.obj carries the list that the worker thread set on the END_LOADING message;
                // the cast is unchecked.
                updateListView((ArrayList<MoneyDetail>) msg.obj);
            } else if (msg.what == BEGIN_LOADING) {
                loadingStickView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_detail);
        listView = (ListView) findViewById(R.id.vipUserListView);
        // The selector is fully transparent, so tapping a row shows no highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        titleTextView = (TextView) findViewById(R.id.detail_title);
        loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
        backButton = (Button) findViewById(R.id.back_stick);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The fetch starts only after every view is looked up, because the handler uses
        // loadingStickView and listView as soon as the first message arrives.
        initMoneyDetailList();
    }

    private void updateListView(ArrayList<MoneyDetail> arrayList) {
        // Every load builds a fresh adapter instead of refilling an old one; detailAdapter only
        // keeps the latest.
        detailAdapter = new MoneyDetailListAdapter(MoneyDetailActivity.this, arrayList);
        listView.setAdapter(detailAdapter);
    }

    private void initMoneyDetailList() {
        // The records are fetched on a new thread so the blocking call does not hold up the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message pro_msg = new Message();
                pro_msg.what = BEGIN_LOADING;
                mHandler.sendMessage(pro_msg);
                Message msg = new Message();
                msg.what = END_LOADING;
                // Blocks this worker thread until the list comes back; the name and token come
                // from the currently logged-in user.
                ArrayList<MoneyDetail> arrayList = CoinManager.getUserMakeMoneyList(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
                msg.obj = arrayList;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Adapter over a fixed list of MoneyDetail records, one row each, using the
     * money_detail_list_item layout.
     */
    public class MoneyDetailListAdapter extends BaseAdapter {

        private int default_width = 0;
        private int default_height = 0;
        protected final CoverImageManager mExecutor = new CoverImageManager();
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<MoneyDetail> bsList = new ArrayList<MoneyDetail>();

        public MoneyDetailListAdapter(Context cn, ArrayList<MoneyDetail> _bsList) {
            mContext = cn;
            mInflater = LayoutInflater.from(cn);
            // Keeps the caller's list reference in place of the empty default list, so getCount
            // and getView read whatever list was passed.
            bsList = _bsList;
        }

        @Override
        public int getCount() {
            return bsList.size();
        }

        @Override
        public Object getItem(int position) {
            return bsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so an id only stays valid while the list order is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoneyDetailActivity.MoneyDetailListAdapter.KindViewHolder holder;
            View view;

            // A null convertView means no recycled row is available, so a row is inflated and its
            // four text views are looked up once.
            if (convertView == null) {
                holder = new MoneyDetailActivity.MoneyDetailListAdapter.KindViewHolder();
                view = mInflater.inflate(R.layout.money_detail_list_item, null);

                holder.number = (TextView) view.findViewById(R.id.make_money_number);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.total_money = (TextView) view.findViewById(R.id.total_make_money);
                holder.update_time = (TextView) view.findViewById(R.id.make_money_time);

                // The holder rides on the view's tag, so a recycled row skips the findViewById
                // calls.
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (MoneyDetailActivity.MoneyDetailListAdapter.KindViewHolder) view.getTag();
            }

            MoneyDetail detail = bsList.get(position);

            // Prefixing "" turns the int into a string, so setText takes it as text rather than as
            // a resource id; position 0 shows "1".
            holder.number.setText("" + (position + 1));
            holder.name.setText(detail.getName());
            holder.total_money.setText(detail.getMoney());
            holder.update_time.setText(detail.getTime());

            return view;
        }

        public class KindViewHolder {

            public TextView number;
            public TextView name;
            public TextView total_money;
            public TextView update_time;
        }
    }
}
