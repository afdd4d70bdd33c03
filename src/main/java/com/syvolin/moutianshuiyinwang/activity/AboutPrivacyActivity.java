/*
 * Reuses the text-page layout of the about page, only with the privacy title and text resources,
 * and closes on back.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;

/**
 * The privacy policy page: a title and the scrolling text R.string.about_privacy_text; back closes it.
 */
public class AboutPrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        // Set first so the title, content and back views below can be found in it.
        setContentView(R.layout.activity_text_page);
        ((TextView) findViewById(R.id.text_page_title)).setText(R.string.about_privacy_title);
        ((TextView) findViewById(R.id.text_page_content)).setText(R.string.about_privacy_text);
        findViewById(R.id.text_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
    }
}
