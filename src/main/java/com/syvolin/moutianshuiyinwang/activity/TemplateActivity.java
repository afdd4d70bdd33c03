/*
 * Shows the static template list: onCreate binds TemplateAdapter to mTemplateList and calls
 * loadTemplateList, which reads the list on a worker thread, builds a GoodsStaticTemplate and
 * preview bitmap per item, and posts the result to the main thread to replace mTemplateList. A tap
 * calls downloadTemplate: a file already at the template's path is returned at once; otherwise the
 * template is marked DOWNLOADING, the list is refreshed, and a worker downloads it. On the main
 * thread the result then sets the tag to DOWNLOADED or NO_DOWNLOAD, refreshes the rows and, on
 * success, returns the path. Each row's state text comes from that download tag, so tag changes
 * show only after notifyDataSetChanged.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.download.DownloadService;
import com.syvolin.moutianshuiyinwang.ui.view.ViewHolder;
import com.syvolin.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the static templates the server offers (GET_STATIC_TEMPLATE_BEFORE) with their size and
 * whether they are on disk. Tapping one downloads it to getStaticTemplateAbsolutePath() when it is
 * not there yet, and returns that path as "bitmapPath" with RESULT_OK.
 */
public class TemplateActivity extends Activity {

    /**
     * Rows come from mTemplateList through TemplateAdapter.
     */
    private ListView mListView;
    private ProgressBar mLoadingView;
    private TemplateAdapter mAdapter;
    private ArrayList<TemplateInfo> mTemplateList = new ArrayList<TemplateInfo>();
    /**
     * True only while a download thread runs; read and written only on the main thread.
     */
    private boolean mDownloading = false;
    /**
     * Bound to the main looper, so results posted from worker threads may change views and the
     * download tags.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * goods carries the name, size, URLs and download tag shown in a row; preview is the decoded
     * picture.
     */
    static class TemplateInfo {
        GoodsStaticTemplate goods;
        Bitmap preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        mListView = (ListView) findViewById(R.id.template_list);
        mLoadingView = (ProgressBar) findViewById(R.id.template_loading);
        ((Button) findViewById(R.id.template_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter shares mTemplateList, so refilling that list and notifying updates the rows.
        mAdapter = new TemplateAdapter(this, mTemplateList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The goods object from the shown list is passed, so tag changes made in
                // downloadTemplate appear in that row after a refresh.
                downloadTemplate(mTemplateList.get(position).goods);
            }
        });
        loadTemplateList();
    }

    private void loadTemplateList() {
        mLoadingView.setVisibility(View.VISIBLE);
        // Template previews get their own cache subfolder.
        final String previewDir = getCacheDir().getPath() + File.separator + "template_preview";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<TemplateInfo> list = new ArrayList<TemplateInfo>();
                try {
                    // A refusal (no answer) or an answer without "data" throws: the list failed.
                    JSONArray data = LoginUserManager.serverAnswer(MyConstance.GET_STATIC_TEMPLATE_BEFORE, null).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        // id and real_url are read with getInt and getString, so an item missing
                        // either throws and fails the whole list; the other fields default to 0 or
                        // "".
                        TemplateInfo info = new TemplateInfo();
                        // setRealUrl goes last: it sets the download state from the file on disk.
                        info.goods = new GoodsStaticTemplate(item.getInt("id"), item.optInt("number"), item.optInt("kind"),
                                item.optString("name"), item.optInt("score"))
                                .setPreviewUrl(item.optString("preview_url"))
                                .setSize(item.optInt("size"))
                                .setRealUrl(item.getString("real_url"));
                        // The preview is loaded on the worker thread from the preview URL just
                        // stored in goods.
                        info.preview = CoverImageManager.loadCachedBitmap(info.goods.getPreviewUrl(), previewDir, 0, 0);
                        list.add(info);
                    }
                } catch (Exception e) {
                    // null marks a failure; an empty "data" array instead gives an empty list and
                    // no toast.
                    list = null;
                }
                final ArrayList<TemplateInfo> result = list;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.setVisibility(View.GONE);
                        if (result == null) {
                            // The same load-failure text as the sticker screen is used.
                            Toast.makeText(TemplateActivity.this, R.string.stick_load_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            mTemplateList.clear();
                            mTemplateList.addAll(result);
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
    private void downloadTemplate(final GoodsStaticTemplate goods) {
        // The file check comes before the mDownloading check, so a template already on disk is
        // returned even while another download runs.
        final String path = goods.getStaticTemplateAbsolutePath();
        if (new File(path).exists()) {
            returnPath(path);
            return;
        }
        // A second download tap while one runs returns here with no change to its row.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        // The tag and refresh come before the thread starts, so the row shows the downloading text
        // at once.
        goods.setDownloadTag(GoodsStaticTemplate.DOWNLOADING);
        mAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = true;
                try {
                    // The stored real URL is appended to the template base URL; the file is
                    // written at the same path that the existence check used.
                    DownloadService.saveUrl(TemplateManager.SYW_TEMPLATE_URL + goods.getRealUrl(), new File(path));
                } catch (IOException e) {
                    saved = false;
                }
                final boolean ok = saved;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDownloading = false;
                        // On failure the tag goes back to NO_DOWNLOAD, so the row shows "not
                        // downloaded" and a further tap tries again.
                        goods.setDownloadTag(ok ? GoodsStaticTemplate.DOWNLOADED : GoodsStaticTemplate.NO_DOWNLOAD);
                        mAdapter.notifyDataSetChanged();
                        if (ok) {
                            returnPath(path);
                        } else {
                            Toast.makeText(TemplateActivity.this, R.string.stick_download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hands back the template path under "bitmapPath" with RESULT_OK, then closes the screen.
     */
    private void returnPath(String path) {
        Intent data = new Intent();
        data.putExtra("bitmapPath", path);
        setResult(RESULT_OK, data);
        finish();
    }

    class TemplateAdapter extends MyAbstractAdapter<TemplateInfo> {

        TemplateAdapter(Context context, ArrayList<TemplateInfo> list) {
            super(context, list, R.layout.template_list_item);
        }

        /**
         * Called for each row; sets the preview, name and size text, then the state text chosen
         * from the download tag.
         */
        @Override
        public void convert(ViewHolder helper, TemplateInfo info, int position) {
            ((ImageView) helper.getView(R.id.template_item_preview)).setImageBitmap(info.preview);
            ((TextView) helper.getView(R.id.template_item_name)).setText(info.goods.getName());
            ((TextView) helper.getView(R.id.template_item_size)).setText(info.goods.getSizeName());
            // EXITS and DOWNLOADED both show as downloaded, DOWNLOADING as in progress, and any
            // other tag, NO_DOWNLOAD included, as not downloaded.
            int tag = info.goods.getDownloadTag();
            int state;
            if (tag == GoodsStaticTemplate.DOWNLOADING) {
                state = R.string.template_downloading;
            } else if (tag == GoodsStaticTemplate.EXITS || tag == GoodsStaticTemplate.DOWNLOADED) {
                state = R.string.template_downloaded;
            } else {
                state = R.string.template_not_downloaded;
            }
            ((TextView) helper.getView(R.id.template_item_state)).setText(state);
        }
    }
}
