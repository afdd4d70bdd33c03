/*
 * Takes the first http or https link out of whatever text is pasted, downloads it on a worker
 * thread into a new .mp4 in the videos folder behind a waiting dialog, and reports back through a
 * main-thread Handler. A good file is media-scanned and the works list opens; a failed one is
 * deleted.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.download.DownloadService;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One-key download: the video a pasted share link (or a share text holding one) points to is
 * saved into the videos folder, then the works list opens.
 */
public class DouyinMainActivity extends Activity {

    /**
     * The character class holds only URL characters, so a match stops at the first space or
     * Chinese character, cutting the link out of the words around it.
     */
    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9._~:/?#\\[\\]@!$&'()*+,;=%-]+");
    private static final int MSG_SAVED = 1;
    private static final int MSG_FAILED = 2;

    private EditText mLinkEditText;
    private Dialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_douyin_main);
        mLinkEditText = (EditText) findViewById(R.id.share_link);
        findViewById(R.id.video_tool_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button) findViewById(R.id.download_video)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matcher m = LINK.matcher(mLinkEditText.getText().toString());
                // find, not matches, so the link may sit anywhere in the text; only the first one
                // is used.
                if (!m.find()) {
                    Toast.makeText(DouyinMainActivity.this, "请粘贴视频的分享链接！", Toast.LENGTH_SHORT).show();
                    return;
                }
                download(m.group());
            }
        });
    }

    private void download(final String link) {
        // The target name is fixed before the thread starts, so the download and the clean-up both
        // use the same path.
        final String outPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
                + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_DOWNLOAD, ".mp4");
        mWaitingDialog = WaitingProgressDialog.createWaitingProgressDialog(this, "正在下载视频，请稍等...");
        mWaitingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Android forbids network I/O on the main thread, hence the worker thread.
                if (downloadTo(link, new File(outPath))) {
                    ImageUtil.fileScan(DouyinMainActivity.this, outPath);
                    mHandler.sendEmptyMessage(MSG_SAVED);
                } else {
                    // Removes whatever part of the answer was written, so a failed download leaves
                    // no broken video behind.
                    new File(outPath).delete();
                    mHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }).start();
    }

    /**
     * Follows the link's redirects and writes the answer to file; a refusal, a web page instead
     * of a file, or an empty answer counts as failure.
     */
    private boolean downloadTo(String link, File file) {
        try {
            String type = DownloadService.saveUrl(link, file);
            // A null type is accepted; a text type such as text/html is refused, and so is a
            // zero-byte file even with a video type.
            return (type == null || !type.startsWith("text/")) && file.length() > 0;
        } catch (IOException e) {
            // Caught here so the thread still reports failure and the dialog closes.
            e.printStackTrace();
            return false;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for either outcome, before the toast.
            mWaitingDialog.dismiss();
            if (msg.what == MSG_SAVED) {
                Toast.makeText(DouyinMainActivity.this, "下载成功！", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(DouyinMainActivity.this, FinishedWatermarkActivity.class));
            } else {
                Toast.makeText(DouyinMainActivity.this, "下载失败，链接无法使用！", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
