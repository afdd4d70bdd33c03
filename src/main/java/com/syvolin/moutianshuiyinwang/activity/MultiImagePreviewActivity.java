/*
 * Previews a list of image path strings in a swipeable pager, lets the user delete the shown
 * image, and returns what is left. The list arrives in the intent under
 * "All_Select"/"AllSelected". The pager listener keeps currentPage in step with the shown page.
 * Deleting and paging both send message 1, which refreshes the "n/total" counter or closes the
 * screen once the list is empty. finishActivity returns the list with RESULT_OK under
 * "All"/"Left_Select", both on confirm and when the last image is gone.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.ui.view.ShowPicturePager;
import com.github.barteksc.pdfviewer.textpdf.L;

import java.util.ArrayList;

public class MultiImagePreviewActivity extends Activity {


    /**
     * Starts empty and is replaced in onCreate by the list from the intent when that bundle is
     * present.
     */
    public ArrayList<String> bmpStr = new ArrayList<>();
    Button mDeleteButton;
    Button btnConfirm;
    TextView tvImageNum;
    private ShowPicturePager pager;
    private ShowPicturePager.ViewPagerAdapter adapter;
    private int currentPage;
    /**
     * Message 1 is the only code handled; it both refreshes the counter and ends the screen when
     * nothing is left.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            //update UI
            if (msg.what == 1) {

                // currentPage + 1 is added before the string is joined, so page index 0 of 3 images
                // shows "1/3". Once the last image is deleted, the screen closes and returns an
                // empty list.
                int count_num = bmpStr.size();
                if (count_num == 0) {
                    finishActivity();
                } else {
                    tvImageNum.setText(currentPage + 1 + "/" + count_num);
                }

            }
        }
    };
    /**
     * Only page selection matters here: it records the new index and refreshes the counter.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Puts the current, possibly shortened, list into a bundle and returns it as the result before
     * closing.
     */
    private void finishActivity() {
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("Left_Select", bmpStr);
        mIntent.putExtra("All", mBundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.title_white(this);
        setContentView(R.layout.activity_preview);
        tvImageNum = findViewById(R.id.tv_num_of_images);
        btnConfirm = findViewById(R.id.btn_to_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        Intent mIntent = this.getIntent();
        if (mIntent != null) {
            Bundle mBundle_rcv = mIntent.getBundleExtra("All_Select");
            if (mBundle_rcv != null) {
                // The received list becomes bmpStr before the pager and adapter are built from it
                // below.
                bmpStr = mBundle_rcv.getStringArrayList("AllSelected");
            }
        }

        mDeleteButton = (Button) findViewById(R.id.photo_bt_del);
        // Deletes the image at currentPage from bmpStr, drops the pager's views, tells the
        // adapter, then refreshes the counter.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // currentPage is the currently shown page, kept up to date by onPageSelected.
                bmpStr.remove(currentPage);
                pager.removeAllViews();
                adapter.notifyDataSetChanged();
                // If that deletion emptied the list, this message makes the handler close the
                // screen and return the empty list.
                mHandler.sendEmptyMessage(1);
            }
        });
        pager = (ShowPicturePager) findViewById(R.id.viewpager);
        pager.setOnPageChangeListener(pageChangeListener);
        // ViewPagerAdapter is an inner class of ShowPicturePager, so it needs the pager instance
        // and must come after findViewById.
        adapter = pager.new ViewPagerAdapter(this, bmpStr);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        // The counter is set directly for the first page instead of waiting for a page-change
        // callback.
        currentPage = 0;
        mHandler.sendEmptyMessage(1);
    }
}
