/*
 * Shows a grid of images. initView sets the layout and binds a CommonAdapter over
 * mGridViewDataList, with this activity as the item listener. InitData fills that list with image
 * entries and mImageFloders with folders, both from the GetImageFolderSingleInstance singleton.
 * The item, camera and click callbacks do nothing here.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.CommonAdapter;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.data.ImageFloder;
import com.github.barteksc.pdfviewer.textpdf.L;

import java.util.ArrayList;

public class CommonGridViewActivity extends AbstractGridViewActivity implements CommonAdapter.AdapterItemListener,
		View.OnClickListener {
	protected RelativeLayout myBackgroundLayout;

	protected ArrayList<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

	@Override
	protected void initView() {
		setContentView(R.layout.activity_common_main);
		mGridView = (GridView) findViewById(R.id.id_gridView);
		mAdapter = new CommonAdapter(getApplicationContext(), mGridViewDataList, R.layout.grid_item);
		// Item callbacks from the adapter come back to this activity.
		mAdapter.setAdapterItemListener(CommonGridViewActivity.this);
		mGridView.setAdapter(mAdapter);
 
	}

	@Override
	protected void InitData() {
		L.l("========init data size:"+GetImageFolderSingleInstance.Instance(CommonGridViewActivity.this).getImgListFile().size());
		// addAll appends rather than replaces, so a second InitData call would add every entry
		// again.
		mGridViewDataList.addAll(GetImageFolderSingleInstance.Instance(CommonGridViewActivity.this).getImgListFile());
		mImageFloders.addAll(GetImageFolderSingleInstance.Instance(CommonGridViewActivity.this).getImageFolderArrayList());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 
	}

	@Override
	public void onAdapterItemClick(int selectCount) {
	}

	@Override
	public void onCameraEnter() {
		
	}

	@Override
	public void onClick(View v) {
		
	}


}
