/*
 * Lets the user pick a picture and then shows the hidden watermark extracted from it. The pick
 * button opens SelectOriginalPicturesActivity only when PermissionUtils reports read and write
 * access, and the chosen path comes back in onActivityResult. Extraction runs on a worker thread
 * that writes the watermark to a temporary PNG and decodes it into a field. mProgressHandler first
 * shows a progress dialog, then dismisses it and displays that bitmap.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syvolin.blind_watermark.BlindWatermark;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class BlindGetActivity extends Activity {
	Button mBackButton;
	Button mGetPictureButton;
	ImageView mShowImgImageView;
	private ProgressDialog progressDialog;
	/**
	 * The request code that onActivityResult matches to recognise the picker's reply.
	 */
	public int LOAD_FROM_GALLERY = 10000;
	private int PROGRESS_DIALOG_SHOW = 1;
	private int PROGRESS_DIALOG_DISMISS = 2;
	private Bitmap mWatermarkBitmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_blind_get);
		mBackButton = (Button) findViewById(R.id.return_back_blind_git);
		mShowImgImageView = (ImageView) findViewById(R.id.content_img);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BlindGetActivity.this.finish();
			}
		});
		mGetPictureButton = (Button) findViewById(R.id.get_blind_img);
		mGetPictureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the check returns false, the click does nothing here.
				if(PermissionUtils.haveWriteRead(BlindGetActivity.this, BlindGetActivity.this, 0, false)){
					startSelectOriginalPicturesActivity();
				}
			}
		});
	}
	
	private void startSelectOriginalPicturesActivity() {
		Intent intent = new Intent(BlindGetActivity.this, SelectOriginalPicturesActivity.class);
		intent.putExtra("activity_tag", "img_blind_get_activity");
		startActivityForResult(intent, LOAD_FROM_GALLERY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, such as a cancelled pick, is ignored before the request code is checked.
		if (data != null && requestCode == LOAD_FROM_GALLERY){
			if( resultCode == RESULT_OK ){
				String picture_path = data.getStringExtra("image_path");
				L.l("===========");
				getDrawableByPath(picture_path);
				startDecodePathName(picture_path);
			}
		}
	}

	/**
	 * 开始提取盲水印，使用线程
	 */
	public void startDecodePathName(final String picture_path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 显示进度条
				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
				// The file name is fixed, so each extraction overwrites the previous result in the
				// image temp directory.
				String watermarkPath = AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName) + File.separator + "tmp_watermark.png";
				BlindWatermark.beginDecoder(picture_path, watermarkPath);
				// decodeFile gives null if no file was written, and the ImageView is then cleared.
				mWatermarkBitmap = BitmapFactory.decodeFile(watermarkPath);
				// 进度完成
				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
		}).start();
	}
	
	Handler mProgressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(PROGRESS_DIALOG_SHOW == msg.what){
				// The dialog is built on the first show and reused for later extractions.
				if(progressDialog == null) {
					progressDialog = new ProgressDialog(BlindGetActivity.this);
					progressDialog.setTitle("正在提取隐藏水印...");
				}
				
				if(!progressDialog.isShowing())
					progressDialog.show();
			}else if(PROGRESS_DIALOG_DISMISS == msg.what ){
				// progressDialog is set here because the worker sends SHOW before DISMISS and the
				// handler processes them in that order; the bitmap field was written before
				// DISMISS was sent.
				progressDialog.dismiss();
				//显示水印图片
				mShowImgImageView.setImageBitmap(mWatermarkBitmap);
			}
		}
	};
	
	
	
	// 根据文件路径设置drawable路径
	public Drawable getDrawableByPath(String filepath) {
		// Returns null when the file is missing or a GIF can't be read. Paths ending in .gif
		// become animated GifDrawables and others go through Drawable.createFromPath; the suffix
		// check is case-sensitive, so photo.GIF takes the second branch.
		Drawable drawable = null;
		try{
			File file=new File(filepath);
			
			if(file.exists()){
			   if(filepath.endsWith(".gif")) {
				   drawable = new GifDrawable(file);
			   } else {
				   drawable = Drawable.createFromPath(filepath);
			   }
			}
		}catch(IOException e){		
		}	
		
		return drawable;
	}
}
