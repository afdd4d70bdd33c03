/*
 * Shows the about page through the shared text-page layout, which the privacy page also uses;
 * every view is looked up only after that layout is set.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;

/**
 * The about page: a title, the app's version (R.string.version_name) and a short description;
 * back closes it.
 */
public class AboutAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        // Must come before the findViewById calls below, which would return null without it; the
        // content then reads the app name, a line of version label plus version, a blank line and
        // the description.
        setContentView(R.layout.activity_text_page);
        ((TextView) findViewById(R.id.text_page_title)).setText(R.string.about_app_title);
        ((TextView) findViewById(R.id.text_page_content)).setText(getString(R.string.app_name) + "\n"
                + getString(R.string.current_version_name) + getString(R.string.version_name) + "\n\n"
                + getString(R.string.about_app_text));
        findViewById(R.id.text_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
