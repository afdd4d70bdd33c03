/*
 * Chooses a watermark and builds the ffmpeg command that overlays it on the video picked through
 * the inherited tool buttons. A picture returned by SelectWatermarkPictureActivity is kept in
 * mWatermarkPath. When none has been chosen, save first renders the text watermark from MyConfig
 * into a PNG. The base class supplies mVideoPath, the frame size and saveVideo, which receives the
 * command together with the output path.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import java.io.File;

/**
 * Puts a watermark at the bottom right of a video: the picture chosen in
 * SelectWatermarkPictureActivity, or else the text watermark of the settings.
 */
public class VideoMainActivity extends BaseVideoToolActivity {

    /**
     * Request code for the watermark picker, checked in onActivityResult to recognise its answer.
     */
    private static final int REQUEST_WATERMARK = 0x66;
    /**
     * Font size for rendering the text watermark PNG. The overlay filter rescales that PNG
     * afterwards, so this sets its rendering resolution, not its size on the video.
     */
    private static final float TEXT_WATERMARK_FONT_SIZE = 55;

    private TextView mWatermarkInfoTextView;
    /**
     * Path of the chosen watermark picture. It stays null until the picker returns one, and while
     * it is null save falls back to the text watermark.
     */
    private String mWatermarkPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_video_main);
        mWatermarkInfoTextView = (TextView) findViewById(R.id.watermark_info);

        bindToolButtons();
        ((Button) findViewById(R.id.select_watermark)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoMainActivity.this, SelectWatermarkPictureActivity.class);
                intent.putExtra("activity_tag", "video");
                startActivityForResult(intent, REQUEST_WATERMARK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a missing bundle or a missing path leaves the previous choice in force: an
        // earlier picture, or the text fallback.
        if (requestCode == REQUEST_WATERMARK && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getBundleExtra("All_Shuiyin");
            if (bundle != null && bundle.getString("Shuiyin_Path") != null) {
                mWatermarkPath = bundle.getString("Shuiyin_Path");
                mWatermarkInfoTextView.setText(mWatermarkPath);
            }
        }
    }

    @Override
    protected void save() {
        // Nothing can be encoded without a source video, so save stops here with a toast.
        if (mVideoPath == null) {
            Toast.makeText(this, "请先选择视频！", Toast.LENGTH_SHORT).show();
            return;
        }
        String watermarkPath = mWatermarkPath;
        if (watermarkPath == null) {
            // The text fallback is rendered again on every save, so any change to the text
            // settings since the last save is picked up.
            watermarkPath = writeTextWatermark();
            if (watermarkPath == null) {
                Toast.makeText(this, "生成文字水印失败！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Output goes to the video folder under a generated name, and -y lets ffmpeg overwrite an
        // existing file. For example, a 1920x1080 frame fits the watermark into 480x270. Video is
        // re-encoded with libx264 because the overlay changes the pixels, while the audio stream
        // is copied as it is.
        String outPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName) + File.separator
                + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
        // The watermark (input 1) is scaled to fit a quarter of the video's width and height,
        // keeping its proportions, and put 10 pixels in from the bottom right corner.
        saveVideo(new String[]{"ffmpeg", "-y", "-i", mVideoPath, "-i", watermarkPath, "-filter_complex",
                "[1:v]scale=" + Math.max(1, mFrameWidth / 4) + ":" + Math.max(1, mFrameHeight / 4)
                        + ":force_original_aspect_ratio=decrease[wm];[0:v][wm]overlay=W-w-10:H-h-10",
                "-vcodec", "libx264", "-acodec", "copy", outPath}, outPath);
    }

    /** The text watermark as a PNG in the temporary picture folder; null when it fails. */
    private String writeTextWatermark() {
        Bitmap bitmap = ImageUtil.createVideoBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this),
                MyConfig.getDefaultWatermarkBackgroundColor(this), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)},
                MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this),
                null, TEXT_WATERMARK_FONT_SIZE, true);
        // A failed render is passed back to save as null, which shows the failure toast.
        if (bitmap == null) {
            return null;
        }
        // The file name is fixed, so each save overwrites the previous text watermark. mkdirs
        // creates the temp folder when it is missing.
        File file = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName), "video_text_watermark.png");
        file.getParentFile().mkdirs();
        return ImageUtil.savePng(bitmap, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }
}
