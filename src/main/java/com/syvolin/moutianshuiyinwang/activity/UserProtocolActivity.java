/*
 * Shows a fixed text page: it fills the shared text-page layout with the agreement's title and
 * body strings, and it closes itself when the back view is tapped.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;

/**
 * The user agreement page: a title and the scrolling text R.string.user_protocol_text; back closes it.
 */
public class UserProtocolActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_text_page);
        ((TextView) findViewById(R.id.text_page_title)).setText(R.string.user_protocol_title);
        ((TextView) findViewById(R.id.text_page_content)).setText(R.string.user_protocol_text);
        // Back only finishes this activity and returns to whichever screen started it; it sets no
        // result.
        findViewById(R.id.text_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
