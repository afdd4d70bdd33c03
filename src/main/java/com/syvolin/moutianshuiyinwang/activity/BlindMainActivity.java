/*
 * A menu screen with three buttons: back closes it, and each of the other two starts a separate
 * blind watermark activity, leaving this one on the back stack so that back from either returns
 * here.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;

/**
 * The blind watermark hub: add one to pictures, or extract one from a picture.
 */
public class BlindMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		// The three buttons are looked up in this layout, so it must be set before their listeners
		// are wired.
		setContentView(R.layout.activity_blind_main);
		findViewById(R.id.blind_main_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.blind_main_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BlindMainActivity.this, BlindImgMainActivity.class));
			}
		});
		findViewById(R.id.blind_main_extract).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BlindMainActivity.this, BlindGetActivity.class));
			}
		});
	}
}
