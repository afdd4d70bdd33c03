/*
 * Shows the logged-in user's agent income records, newest first by its title, in a list. onCreate
 * sets the title and starts a worker thread. That thread sends BEGIN_LOADING, loads the records
 * from AgentManager with the user's name and web token, then sends END_LOADING carrying the list.
 * The handler, which runs on the main thread, shows the progress bar on the first message. On the
 * second it hides the bar and binds a new adapter whose rows are numbered from 1.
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

import com.syvolin.manager.AgentManager;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.MoneyDetail;
import com.syvolin.moutianshuiyinwang.R;

import java.util.ArrayList;

public class MoneyDetailAgentActivity extends Activity {

    /**
     * BEGIN_LOADING and END_LOADING are the only message codes the handler reacts to; any other
     * code is ignored.
     */
    private final int BEGIN_LOADING = 1;
    private final int END_LOADING = 2;
    private ListView listView;
    private ProgressBar loadingStickView;
    private TextView titleTextView;
    private Button backButton;
    private MoneyDetailAgentActivity.MoneyDetailListAdapter detailAdapter = null;

    /**
     * Created on the main thread with the activity, so view updates in handleMessage happen on the
     * UI thread even though the data comes from a worker.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == END_LOADING) {
                loadingStickView.setVisibility(View.GONE);
                // The list in msg.obj is the one the worker got from AgentManager; it is handed
                // over unchanged.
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
        // A transparent selector means tapped rows get no highlight.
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
        // The shared layout's title is overwritten with the agent-income heading, since this
        // screen reuses activity_money_detail.
        titleTextView.setText("代理收入明细（最新）");

        // Called last so the title, list and progress bar are all set before any handler message
        // can touch them.
        initAgentOrderList();
    }

    private void updateListView(ArrayList<MoneyDetail> arrayList) {
        // A new adapter replaces any earlier one on each load.
        detailAdapter = new MoneyDetailAgentActivity.MoneyDetailListAdapter(MoneyDetailAgentActivity.this, arrayList);
        listView.setAdapter(detailAdapter);
    }

    private void initAgentOrderList() {
        // A fresh thread is started per call; the blocking agent-list request must not run on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message pro_msg = new Message();
                pro_msg.what = BEGIN_LOADING;
                // BEGIN_LOADING is queued before the request so the progress bar appears while the
                // call is pending.
                mHandler.sendMessage(pro_msg);
                Message msg = new Message();
                msg.what = END_LOADING;
                // Takes the logged-in user twice, once for the name and once for the web token,
                // and waits here until the list returns.
                ArrayList<MoneyDetail> arrayList = AgentManager.getUserMakeMoneyAgentList(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
                msg.obj = arrayList;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * List adapter for agent income rows; same row layout and holder pattern as the plain income
     * screen.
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
            // The adapter reads the passed list directly from then on; it makes no copy of its
            // own.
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoneyDetailAgentActivity.MoneyDetailListAdapter.KindViewHolder holder;
            View view;

            // With no view to recycle, the row is inflated without a parent and its text views are
            // cached in a new holder.
            if (convertView == null) {
                holder = new MoneyDetailAgentActivity.MoneyDetailListAdapter.KindViewHolder();
                // A null parent means no layout params are taken from the list at inflation time.
                view = mInflater.inflate(R.layout.money_detail_list_item, null);

                holder.number = (TextView) view.findViewById(R.id.make_money_number);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.total_money = (TextView) view.findViewById(R.id.total_make_money);
                holder.update_time = (TextView) view.findViewById(R.id.make_money_time);

                view.setTag(holder);
            } else {
                view = convertView;
                // Recycled rows already carry their holder in the tag from the inflate branch.
                holder = (MoneyDetailAgentActivity.MoneyDetailListAdapter.KindViewHolder) view.getTag();
            }

            MoneyDetail detail = bsList.get(position);

            // Rows are numbered from 1: position 4 shows "5". The string concatenation keeps
            // setText from treating the number as a resource id.
            holder.number.setText("" + (position + 1));
            holder.name.setText(detail.getName());
            holder.total_money.setText(detail.getMoney());
            holder.update_time.setText(detail.getTime());

            return view;
        }

        /**
         * Caches the four text views of one row.
         */
        public class KindViewHolder {

            public TextView number;
            public TextView name;
            public TextView total_money;
            public TextView update_time;
        }
    }
}
