/*
 * Shows the sticker list in a grid: onCreate binds StickAdapter to mStickList and calls
 * loadStickList. That method fetches the list on a worker thread, builds each StickInfo with its
 * preview bitmap, and posts the result to the main thread, where it replaces mStickList and
 * refreshes the grid. A tap calls downloadStick, which names the target file from the sticker's
 * real URL, returns an existing file at once, and otherwise downloads on a worker and returns
 * through returnPath. mDownloading is read and written only on the main thread and lets one
 * download run at a time; mHandler is bound to the main looper so results posted from workers may
 * touch views.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.download.DownloadService;
import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.MD5Config;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the stickers the server offers (GET_STICKS_BEFORE). Tapping one downloads its sticker
 * file into the stick folder (once; a file already there is used) and returns its path as
 * "bitmapPath" with RESULT_OK.
 */
public class StickActivity extends Activity {

    /**
     * Passed to AllConstanceData.getNamePath to get the folder that downloaded sticker files go
     * into.
     */
    private static final String StickPathName = AllConstanceData.TemplatePathName + "/stick";//贴纸存储路径

    private GridView mGridView;
    private ProgressBar mLoadingView;
    private StickAdapter mAdapter;
    private ArrayList<StickInfo> mStickList = new ArrayList<StickInfo>();
    /**
     * True from the start of a download until its result is posted back; only touched on the main
     * thread.
     */
    private boolean mDownloading = false;
    /**
     * Bound to the main looper, so runnables posted from the worker threads run where the views
     * may be changed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * name and preview are what the grid shows; realUrl is both the download address and the
     * source of the file name.
     */
    static class StickInfo {
        String name;
        String realUrl;
        Bitmap preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stick);
        mGridView = (GridView) findViewById(R.id.stick_grid);
        mLoadingView = (ProgressBar) findViewById(R.id.stick_loading);
        ((Button) findViewById(R.id.stick_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter holds the same list object, so refilling mStickList and calling
        // notifyDataSetChanged updates the grid.
        mAdapter = new StickAdapter(this, mStickList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mStickList, the list the adapter shows.
                downloadStick(mStickList.get(position));
            }
        });
        loadStickList();
    }

    private void loadStickList() {
        mLoadingView.setVisibility(View.VISIBLE);
        // Previews are cached in the app's cache folder, in a subfolder of their own.
        final String previewDir = getCacheDir().getPath() + File.separator + "stick_preview";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<StickInfo> list = new ArrayList<StickInfo>();
                try {
                    // A refusal (no answer) or an answer without "data" throws: the list failed.
                    JSONArray data = LoginUserManager.serverAnswer(MyConstance.GET_STICKS_BEFORE, null).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        StickInfo info = new StickInfo();
                        info.name = item.optString("name");
                        // real_url is read with getString, so an item without it throws and fails
                        // the whole list; name and preview_url fall back to "".
                        info.realUrl = item.getString("real_url");
                        // Loaded here on the worker thread, so the adapter only sets a bitmap that
                        // is already decoded.
                        info.preview = CoverImageManager.loadCachedBitmap(item.optString("preview_url"), previewDir, 0, 0);
                        list.add(info);
                    }
                } catch (Exception e) {
                    // null marks a failure, so the main thread can tell it from an empty list: an
                    // empty "data" array gives an empty grid and no toast.
                    list = null;
                }
                final ArrayList<StickInfo> result = list;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                        if (result == null) {
                            Toast.makeText(StickActivity.this, R.string.stick_load_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // The list is replaced, not appended to, so the grid shows exactly the
                            // last answer.
                            mStickList.clear();
                            mStickList.addAll(result);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * One download at a time; further taps wait for it.
     */
    private void downloadStick(final StickInfo info) {
        // A tap while a download runs returns here and is not remembered; this check comes before
        // the file check, so even a sticker already on disk is not returned during a download.
        if (mDownloading) {
            return;
        }
        // The file name is derived from realUrl alone, so the same URL always maps to the same
        // file and a later tap finds it in the check below.
        final File file = new File(AllConstanceData.getNamePath(StickPathName), MD5Config.generatePassword(info.realUrl));
        if (file.exists()) {
            returnPath(file.getPath());
            return;
        }
        // Set on the main thread before the worker starts, so a tap handled right after is already
        // refused.
        mDownloading = true;
        mLoadingView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = true;
                try {
                    // Only an IOException counts as a failed download here.
                    DownloadService.saveUrl(info.realUrl, file);
                } catch (IOException e) {
                    saved = false;
                }
                final boolean ok = saved;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread when the result arrives, so after a failure
                        // the user can tap again.
                        mDownloading = false;
                        mLoadingView.setVisibility(View.GONE);
                        if (ok) {
                            returnPath(file.getPath());
                        } else {
                            Toast.makeText(StickActivity.this, R.string.stick_download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The caller reads the path under "bitmapPath"; finish closes the screen and delivers the
     * result.
     */
    private void returnPath(String path) {
        Intent data = new Intent();
        data.putExtra("bitmapPath", path);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * convert fills each grid cell from its StickInfo: the preview image and the name.
     */
    class StickAdapter extends MyAbstractAdapter<StickInfo> {

        StickAdapter(Context context, ArrayList<StickInfo> list) {
            super(context, list, R.layout.stick_grid_item);
        }

        @Override
        public void convert(ViewHolder helper, StickInfo info, int position) {
            ((ImageView) helper.getView(R.id.stick_item_preview)).setImageBitmap(info.preview);
            ((TextView) helper.getView(R.id.stick_item_name)).setText(info.name);
        }
    }
}
