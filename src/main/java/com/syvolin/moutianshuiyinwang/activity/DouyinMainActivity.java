package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One-key download: the video a pasted share link (or a share text holding one) points to is
 * saved into the videos folder, then the works list opens.
 */
public class DouyinMainActivity extends Activity {

    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9._~:/?#\\[\\]@!$&'()*+,;=%-]+");
    private static final int MSG_SAVED = 1;
    private static final int MSG_FAILED = 2;

    private EditText mLinkEditText;
    private ProgressDialog mWaitingDialog;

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
                if (!m.find()) {
                    Toast.makeText(DouyinMainActivity.this, "请粘贴视频的分享链接！", Toast.LENGTH_SHORT).show();
                    return;
                }
                download(m.group());
            }
        });
    }

    private void download(final String link) {
        final String outPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
                + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO_DOWNLOAD, ".mp4");
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage("正在下载视频，请稍等...");
        mWaitingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (downloadTo(link, new File(outPath))) {
                    ImageUtil.fileScan(DouyinMainActivity.this, outPath);
                    mHandler.sendEmptyMessage(MSG_SAVED);
                } else {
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
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            String type = conn.getContentType();
            if (type != null && type.startsWith("text/")) {
                return false;
            }
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            out.close();
            in.close();
            return total > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
