/*
 * Shows a grid of image files from which one watermark picture is picked, with a drop-down folder
 * list that narrows the grid. initView reads the caller's "activity_tag" and wires the back button
 * and the item tap. InitData builds the adapter, puts an all-pictures entry at the top of the
 * folder list and creates the popup. Tapping a picture passes its absolute path back in the
 * "All_Shuiyin" bundle under "Shuiyin_Path" and closes the screen, and selected swaps the grid to
 * the chosen folder.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.SelectWatermarkPictureAdapter;
import com.syvolin.moutianshuiyinwang.data.ImageFloder;
import com.syvolin.moutianshuiyinwang.ui.view.ListImageDirPopupWindow;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import java.io.File;
import java.util.List;

/**
 * It keeps no selection and adds no capture tile, so its all-pictures count is simply the list
 * size.
 */
public class SelectWatermarkPictureActivity extends CommonGridViewActivity implements
        ListImageDirPopupWindow.OnImageDirSelected {

    private Button mBackShuiyinButton;
    /**
     * Stays non-null: a missing intent keeps "", and a missing extra is turned into "", so the
     * equalsIgnoreCase calls in the item listener never run on null.
     */
    private String mTagString = "";


    protected RelativeLayout all_pics_layout;
    protected TextView btnChooseDir;
    protected ListImageDirPopupWindow mListImageDirPopupWindow;

    @Override
    public void initView() {
        L.title_white(this);
        setContentView(R.layout.shuiyin_main_activity);

        mGridView = (GridView) findViewById(R.id.select_gridview);
        mBackShuiyinButton = (Button) findViewById(R.id.back_shuiyin);
        myBackgroundLayout = (RelativeLayout) findViewById(R.id.select_water_layout);

        btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
        all_pics_layout = (RelativeLayout) findViewById(R.id.all_pics_layout);
        all_pics_layout.setOnClickListener(this);

        Intent intent = getIntent();
        if(intent!=null){
            mTagString =   intent.getStringExtra("activity_tag");
            // Started without a tag: no caller to answer, as for an unknown tag.
            if (mTagString == null) {
                mTagString = "";
            }
        }


        mBackShuiyinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SelectWatermarkPictureActivity.this.finish();
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Reads from the adapter that is set now, so after selected() the position indexes
                // the chosen folder's list, not the full list.
                String strPath = ((SelectWatermarkPictureAdapter) mAdapter).getListData().get(position).getAbsolutePath();
                bundle.putString("Shuiyin_Path", strPath);
                intent.putExtra("All_Shuiyin", bundle);

                if(mTagString.equalsIgnoreCase("camera")){
                    // For a tag outside this list no result is set, and finish()
                    // leaves the caller with RESULT_CANCELED.
                    setResult(RESULT_OK,intent);
                }else if(mTagString.equalsIgnoreCase("video")){
                    setResult(RESULT_OK, intent);
                }else if(mTagString.equalsIgnoreCase("img")){
                    setResult(RESULT_OK, intent);
                }else if(mTagString.equalsIgnoreCase("pdf")){
                    setResult(RESULT_OK, intent);
                }else if(mTagString.equalsIgnoreCase("img_blind")){
                    setResult(RESULT_OK, intent);
                }else if(mTagString.equalsIgnoreCase("img_blind_get")){
                    setResult(RESULT_OK, intent);
                }

                SelectWatermarkPictureActivity.this.finish();
            }
        });
    }

    @Override
    protected void InitData() {
        super.InitData();

        ImageFloder allImageFolder = new ImageFloder();
        allImageFolder.setName(getResources().getString(R.string.all_pictures));
        // The count is the whole list size, e.g. 12 images give 12; a thumbnail path is set only
        // for a non-empty list.
        allImageFolder.setCount(mGridViewDataList.size());
        if(mGridViewDataList.size()>0){
            allImageFolder.setFirstImagePath(mGridViewDataList.get(0).getAbsolutePath());
        }

        // Placed first in the popup; selected() recognises it by the all-pictures name.
        mImageFloders.add(0,allImageFolder);

        mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList, R.layout.grid_item);
        mGridView.setAdapter(mAdapter);

        // Full width and 70% of the screen height, e.g. 1344 px on a 1920 px screen.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (MyConfig.getScreenHeight(this) * 0.7),
                mImageFloders,
                LayoutInflater.from(this).inflate(R.layout.list_dir, null));

        mListImageDirPopupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);
                    }
                });
        // 设置选择文件夹的回调
        mListImageDirPopupWindow.setOnImageDirSelected(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.all_pics_layout) {
            if(mListImageDirPopupWindow!=null) {
                mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                // The popup drops below all_pics_layout, and the window dims to 0.3 alpha until
                // the dismiss listener restores 1.0.
                mListImageDirPopupWindow.showAsDropDown(all_pics_layout, 0, 0);
                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        }
    }

    @Override
    public void selected(ImageFloder imageFloder) {
        // The all-pictures entry, matched by name ignoring case, reuses the full list; any other
        // folder is read from its directory. Both are sorted before a new adapter is built.
        if(imageFloder.getName().equalsIgnoreCase(getResources().getString(R.string.all_pictures))){
            collectionsSort(mGridViewDataList);
            mAdapter = new SelectWatermarkPictureAdapter(this,
                    mGridViewDataList,R.layout.grid_item);
        }else{
            List<File> mGridImageDataList = getArrayListFromDirPath(imageFloder.getDir());
            collectionsSort(mGridImageDataList);
            mAdapter = new SelectWatermarkPictureAdapter(this,
                    mGridImageDataList,R.layout.grid_item);
        }

        mGridView.setAdapter(mAdapter);
        btnChooseDir.setText(imageFloder.getName());
        // The folder label is updated before the popup closes, and its dismiss listener then
        // restores the window alpha.
        mListImageDirPopupWindow.dismiss();
    }
}
