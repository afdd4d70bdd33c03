package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.manager.MTDialogManager;
import com.syvolin.moutianshuiyinwang.ui.view.WatermarkSettingFragment;
import com.syvolin.moutianshuiyinwang.utils.DpiHelper;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * Visible watermark on pictures. The pictures come in the "All" bundle ("AllSelected", a list
 * of paths), or are picked through SelectOriginalPicturesActivity (tag "img_activity"), which
 * opens this screen again with them. The watermark is the current one in MyConfig: a picture
 * (type PICTURE, chosen here through SelectWatermarkPictureActivity with tag "img") or else the
 * text watermark, set in the shared watermark settings dialog that the text button opens. Saving draws it at the bottom right of each picture, writes each as a PNG to
 * the pictures folder and opens the works list.
 */
public class ImgMainActivity extends Activity implements View.OnClickListener,
        WatermarkSettingFragment.MyPopupWindowListenerInterface {

    private static final int LOAD_WATERMARK_PICTURE = 1;

    private ArrayList<String> mListImgFiles = new ArrayList<String>();
    private TextView mCountTextView;
    private ImageView mPreviewImageView;
    private ProgressDialog mWaitingDialog;

    private Handler mSaveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mWaitingDialog.dismiss();
            if (msg.arg1 > 0) {
                Toast.makeText(ImgMainActivity.this, getString(R.string.img_main_saved, msg.arg1),
                        Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ImgMainActivity.this, FinishedWatermarkActivity.class));
            } else {
                Toast.makeText(ImgMainActivity.this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_img_main);
        mCountTextView = (TextView) findViewById(R.id.img_main_count);
        mPreviewImageView = (ImageView) findViewById(R.id.img_main_preview);
        findViewById(R.id.img_main_back).setOnClickListener(this);
        findViewById(R.id.img_main_save).setOnClickListener(this);
        findViewById(R.id.img_main_select).setOnClickListener(this);
        findViewById(R.id.img_main_text).setOnClickListener(this);
        findViewById(R.id.img_main_picture).setOnClickListener(this);

        Bundle extras = getIntent().getBundleExtra("All");
        if (extras != null && extras.getStringArrayList("AllSelected") != null) {
            mListImgFiles = extras.getStringArrayList("AllSelected");
        }
        showPreview();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_main_back) {
            finish();
        } else if (id == R.id.img_main_select) {
            Intent intent = new Intent(this, SelectOriginalPicturesActivity.class);
            intent.putExtra("activity_tag", "img_activity");
            startActivity(intent);
        } else if (id == R.id.img_main_text) {
            MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_WORD);
            showPreview();
            MTDialogManager.getInstance().showWatermarkSettingDialog(this, this);
        } else if (id == R.id.img_main_picture) {
            Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
            intent.putExtra("activity_tag", "img");
            startActivityForResult(intent, LOAD_WATERMARK_PICTURE);
        } else if (id == R.id.img_main_save) {
            saveWatermarkPictures();
        }
    }

    /**
     * The settings dialog's confirm: it has stored the text watermark in MyConfig.
     */
    @Override
    public void onClickPopupWindow(int progress, Bitmap bitmap) {
        showPreview();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOAD_WATERMARK_PICTURE && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getBundleExtra("All_Shuiyin");
            if (extras != null && extras.getString("Shuiyin_Path") != null) {
                MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_PICTURE);
                MyConfig.setDefaultWatermarkPath(this, extras.getString("Shuiyin_Path"));
                showPreview();
            }
        }
    }

    /**
     * The count of chosen pictures, and the first one with the watermark (or the watermark alone
     * when none is chosen).
     */
    private void showPreview() {
        mCountTextView.setText(getString(R.string.img_main_count, mListImgFiles.size()));
        Bitmap watermark = getWatermarkBitmap();
        Bitmap first = mListImgFiles.isEmpty() ? null : BitmapFactory.decodeFile(mListImgFiles.get(0));
        mPreviewImageView.setImageBitmap(first == null ? watermark : drawWatermark(first, watermark));
    }

    /**
     * A picture watermark is scaled to MyConfig's watermark height and made as transparent as
     * the watermark alpha says; when the type is not PICTURE or its file cannot be read, the text
     * watermark is built as BlindImgMainActivity builds it.
     */
    private Bitmap getWatermarkBitmap() {
        if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE) {
            Bitmap picture = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
            if (picture != null) {
                int height = MyConfig.getImgWatermarkHeight();
                int width = Math.max(1, (int) (picture.getWidth() * 1.0 / picture.getHeight() * height));
                return ImageUtil.getTransparentBitmap(Bitmap.createScaledBitmap(picture, width, height, true),
                        MyConfig.getDefaultWatermarkAlpha(this));
            }
        }
        return ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this),
                MyConfig.getDefaultWatermarkBackgroundColor(this),
                new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)},
                MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this),
                MyConfig.getDefaultTypeface(this), null, DpiHelper.getDpi(this));
    }

    /**
     * A copy of picture with the watermark at its bottom right, a margin of 1/40 of the
     * picture's shorter side in from both edges. A watermark wider or taller than half the
     * picture is scaled down to fit that half, keeping its aspect ratio.
     */
    private static Bitmap drawWatermark(Bitmap picture, Bitmap watermark) {
        Bitmap out = picture.copy(Bitmap.Config.ARGB_8888, true);
        float scale = Math.min(1f, Math.min(out.getWidth() / 2f / watermark.getWidth(),
                out.getHeight() / 2f / watermark.getHeight()));
        float width = watermark.getWidth() * scale;
        float height = watermark.getHeight() * scale;
        float margin = Math.min(out.getWidth(), out.getHeight()) / 40f;
        float right = out.getWidth() - margin;
        float bottom = out.getHeight() - margin;
        new Canvas(out).drawBitmap(watermark, null, new RectF(right - width, bottom - height, right, bottom),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * On a worker thread: every chosen picture that can be read is saved with the watermark;
     * then the works list opens if at least one was saved.
     */
    private void saveWatermarkPictures() {
        if (mListImgFiles.isEmpty()) {
            Toast.makeText(this, R.string.img_main_none, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<String> paths = new ArrayList<String>(mListImgFiles);
        final Bitmap watermark = getWatermarkBitmap();
        mWaitingDialog = ProgressDialog.show(this, null, getString(R.string.img_main_saving), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = AllConstanceData.getNamePath(AllConstanceData.PicturePathName);
                new File(dir).mkdirs();
                int saved = 0;
                for (String path : paths) {
                    Bitmap picture = BitmapFactory.decodeFile(path);
                    if (picture == null) {
                        continue;
                    }
                    String outPath = dir + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
                    if (ImageUtil.savePng(drawWatermark(picture, watermark), outPath)) {
                        ImageUtil.fileScan(ImgMainActivity.this, outPath);
                        saved++;
                    }
                }
                GetImageFolderSingleInstance.Instance(ImgMainActivity.this).flashInit();
                Message message = new Message();
                message.arg1 = saved;
                mSaveHandler.sendMessage(message);
            }
        }).start();
    }
}
