package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

import java.io.File;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * What the video screens share: picking one video and reading its first frame (which gives the
 * frame size, shown with the video's name in video_info), and running an ffmpeg command on a
 * worker thread behind a progress dialog; a saved video is scanned and the works list opens.
 */
public abstract class BaseVideoToolActivity extends Activity {

    protected static final int REQUEST_PICK_VIDEO = 0x65;
    private static final int MSG_SAVED = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_FRAME = 3;

    /** The picked video and the size of its frames; null and 0 until its first frame is read. */
    protected String mVideoPath;
    protected int mFrameWidth;
    protected int mFrameHeight;
    private Dialog mWaitingDialog;

    /**
     * Called with the first frame of the picked video, or null when it cannot be read, once
     * video_info shows it.
     */
    protected void onVideoRead(Bitmap frame) {
    }

    /** Checks the input and runs the tool's ffmpeg command. */
    protected abstract void save();

    /** Wires the back, select-video and save buttons that every tool screen has. */
    protected void bindToolButtons() {
        findViewById(R.id.video_tool_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.select_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickVideo();
            }
        });
        findViewById(R.id.save_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    protected void pickVideo() {
        MediaOptions options = new MediaOptions.Builder().selectVideo().canSelectMultiVideo(false).build();
        MediaPickerActivity.open(this, REQUEST_PICK_VIDEO, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
            List<MediaItem> items = MediaPickerActivity.getMediaItemSelected(data);
            if (items != null) {
                String path = items.get(0).getPathOrigin(this);
                if (path != null) {
                    readVideo(path);
                }
            }
        }
    }

    private void readVideo(final String path) {
        mVideoPath = null;
        mFrameWidth = 0;
        mFrameHeight = 0;
        showWaitingDialog("正在读取视频...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String framePath = AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)
                        + File.separator + "video_frame.png";
                new File(framePath).getParentFile().mkdirs();
                Bitmap frame = null;
                if (FFmpegCmd.run(new String[]{"ffmpeg", "-y", "-i", path, "-frames:v", "1", framePath}) == 100) {
                    frame = BitmapFactory.decodeFile(framePath);
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME, new Object[]{path, frame}));
            }
        }).start();
    }

    protected void showWaitingDialog(String msg) {
        hideWaitingDialog();
        mWaitingDialog = WaitingProgressDialog.createWaitingProgressDialog(this, msg);
        mWaitingDialog.show();
    }

    protected void hideWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /** Runs cmd, which writes outPath, then opens the works list; a failure leaves no file. */
    protected void saveVideo(final String[] cmd, final String outPath) {
        new File(outPath).getParentFile().mkdirs();
        showWaitingDialog("正在处理视频，请稍等...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FFmpegCmd.run(cmd) == 100) {
                    ImageUtil.fileScan(BaseVideoToolActivity.this, outPath);
                    mHandler.sendEmptyMessage(MSG_SAVED);
                } else {
                    new File(outPath).delete();
                    mHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }).start();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideWaitingDialog();
            if (msg.what == MSG_FRAME) {
                Object[] result = (Object[]) msg.obj;
                Bitmap frame = (Bitmap) result[1];
                TextView info = (TextView) findViewById(R.id.video_info);
                if (frame == null) {
                    Toast.makeText(BaseVideoToolActivity.this, "无法读取该视频！", Toast.LENGTH_SHORT).show();
                    info.setText(R.string.vt_no_video);
                } else {
                    mVideoPath = (String) result[0];
                    mFrameWidth = frame.getWidth();
                    mFrameHeight = frame.getHeight();
                    info.setText(new File(mVideoPath).getName() + "  " + mFrameWidth + " x " + mFrameHeight);
                }
                onVideoRead(frame);
            } else if (msg.what == MSG_SAVED) {
                Toast.makeText(BaseVideoToolActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(BaseVideoToolActivity.this, FinishedWatermarkActivity.class));
            } else {
                Toast.makeText(BaseVideoToolActivity.this, "处理视频失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
