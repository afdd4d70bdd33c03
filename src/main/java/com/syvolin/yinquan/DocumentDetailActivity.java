package com.syvolin.yinquan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.model.Document;
import com.syvolin.model.DocumentFactory;

/**
 * One document: the title from the "DOCUMENT_TITLE" extra and the content of the document with
 * the "ID" extra, fetched from the server on a worker thread and shown as formatted text. When
 * the server has no such document, it says the document could not be loaded. Back closes it.
 */
public class DocumentDetailActivity extends Activity {

    private TextView mTitleTextView;
    private TextView mContentTextView;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Document document = (Document) msg.obj;
            if (document == null) {
                mContentTextView.setText(R.string.document_failed);
                return;
            }
            mContentTextView.setText(Html.fromHtml(document.getContent()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_text_page);
        mTitleTextView = (TextView) findViewById(R.id.text_page_title);
        mContentTextView = (TextView) findViewById(R.id.text_page_content);
        findViewById(R.id.text_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTitleTextView.setText(getIntent().getStringExtra("DOCUMENT_TITLE"));
        final String id = getIntent().getStringExtra("ID");
        mContentTextView.setText(R.string.document_loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = DocumentFactory.getDocument(id);
                mHandler.sendMessage(message);
            }
        }).start();
    }
}
