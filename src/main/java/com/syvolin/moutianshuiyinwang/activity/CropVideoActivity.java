/*
 * Lets the user type a crop rectangle for the video picked through the base class, checks it
 * against the first frame's size, and sends an ffmpeg crop command to saveVideo. The title, filter
 * and file prefix come from three protected methods, so a subclass can reuse the same screen and
 * checks with another filter.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;

import java.io.File;

/**
 * Crops a video to a rectangle given in the video's pixels (x, y, width, height). The picked
 * video's first frame is shown with its size, against which the rectangle is checked.
 */
public class CropVideoActivity extends BaseVideoToolActivity {

    private ImageView mFrameImageView;
    private EditText mXEditText;
    private EditText mYEditText;
    private EditText mWidthEditText;
    private EditText mHeightEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_video_rect);
        ((TextView) findViewById(R.id.video_tool_title)).setText(getTitleId());
        mFrameImageView = (ImageView) findViewById(R.id.video_frame);
        mXEditText = (EditText) findViewById(R.id.rect_x);
        mYEditText = (EditText) findViewById(R.id.rect_y);
        mWidthEditText = (EditText) findViewById(R.id.rect_width);
        mHeightEditText = (EditText) findViewById(R.id.rect_height);

        bindToolButtons();
    }

    protected int getTitleId() {
        return R.string.vt_title_crop;
    }

    /** The ffmpeg filter applied to the rectangle, already checked to lie inside the frame. */
    protected String getFilter(int x, int y, int w, int h) {
        // ffmpeg's crop takes width:height:x:y, so x=10, y=20, w=300, h=200 gives
        // crop=300:200:10:20.
        return "crop=" + w + ":" + h + ":" + x + ":" + y;
    }

    protected String getFilePrefix() {
        return FileUtils.PREFIX_VIDEO_CROP;
    }

    @Override
    protected void onVideoRead(Bitmap frame) {
        // A null frame, from a video that could not be read, clears the preview.
        mFrameImageView.setImageBitmap(frame);
    }

    @Override
    protected void save() {
        // mVideoPath is set only once a first frame has been read, so an unreadable pick is
        // refused here as well.
        if (mVideoPath == null) {
            Toast.makeText(this, "请先选择视频！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimmed, so a field holding only spaces counts as empty.
        String xs = mXEditText.getText().toString().trim();
        String ys = mYEditText.getText().toString().trim();
        String ws = mWidthEditText.getText().toString().trim();
        String hs = mHeightEditText.getText().toString().trim();
        if (TextUtils.isEmpty(xs) || TextUtils.isEmpty(ys) || TextUtils.isEmpty(ws) || TextUtils.isEmpty(hs)) {
            Toast.makeText(this, "请填写完整的区域（X、Y、宽、高）！", Toast.LENGTH_SHORT).show();
            return;
        }
        int x;
        int y;
        int w;
        int h;
        try {
            // A signed value such as -5 parses and is then refused by the range check; text, or a
            // number beyond the int range, throws.
            x = Integer.parseInt(xs);
            y = Integer.parseInt(ys);
            w = Integer.parseInt(ws);
            h = Integer.parseInt(hs);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "区域须为整数！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared as longs, so huge values cannot wrap around.
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || (long) x + w > mFrameWidth || (long) y + h > mFrameHeight) {
            // For example, on a 1280 x 720 frame, x=1000 with w=300 reaches 1300 and is refused.
            Toast.makeText(this, "区域超出视频画面（" + mFrameWidth + " x " + mFrameHeight + "）！", Toast.LENGTH_SHORT).show();
            return;
        }
        String outPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
                + FileUtils.generateFileName(getFilePrefix(), ".mp4");
        // -y overwrites any file at outPath; the video is re-encoded with libx264 because the
        // filter changes its frames, while the audio is copied unchanged.
        saveVideo(new String[]{"ffmpeg", "-y", "-i", mVideoPath, "-vf", getFilter(x, y, w, h),
                "-vcodec", "libx264", "-acodec", "copy", outPath}, outPath);
    }
}
