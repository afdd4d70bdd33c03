/*
 * Embeds an invisible watermark into a batch of pictures and lets the user place that watermark on
 * a preview first. The watermark's kind, path and alpha live in MyConfig, and the builders
 * (doWatermarkImg, scrollMakeBitmapAlpha, the result handlers) rebuild mRightShuiyinImg from those
 * settings. updateWatermarkView, adjustWatermarkCenterPoint and calculateAllScaleAndPoint fit the
 * overlay to the shown picture and map its centre into each source's pixels, so mFirstLoadedImg
 * must be loaded and the views measured first. Saving runs calculateAllScaleAndPoint, then
 * SaveImagesProcessTask, which feeds each file and a temp watermark image to
 * BlindWatermark.beginEncoder off the main thread.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.blind_watermark.BlindWatermark;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.HorizontalListViewAdapter;
import com.syvolin.moutianshuiyinwang.camera.view.AppQuitDialog;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.manager.MTDialogManager;
import com.syvolin.moutianshuiyinwang.template.CustomizeMainActivity;
import com.syvolin.moutianshuiyinwang.ui.view.HorizontalListView;
import com.syvolin.moutianshuiyinwang.ui.view.ImgWaterMarkImageView;
import com.syvolin.moutianshuiyinwang.ui.view.VerticalSeekBar;
import com.syvolin.moutianshuiyinwang.ui.view.WatermarkSettingFragment;
import com.syvolin.moutianshuiyinwang.utils.BitmapUtil;
import com.syvolin.moutianshuiyinwang.utils.DpiHelper;
import com.syvolin.moutianshuiyinwang.utils.DrawableBitmapUtils;
import com.syvolin.moutianshuiyinwang.utils.FileUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MD5Config;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifWatermarkImageView;

public class BlindImgMainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
        WatermarkSettingFragment.MyPopupWindowListenerInterface {
    /**
     * Request code for a camera result; when it matches, onActivityResult decodes the picture at
     * mStringCameraImgPathName and centres the watermark on the view.
     */
    private int RESULT_CAMERA_IMAGE = 101;

    private String mStringCameraImgPathName = "";
    /**
     * Paths of the pictures to watermark, in selection order. The last entry is the one shown on
     * start, and indices here line up with the per-image lists filled by
     * calculateAllScaleAndPoint. initData may replace this list object with the one from the
     * launching Intent's bundle.
     */
    private ArrayList<String> mListImgFiles = new ArrayList<String>();

    /**
     * Bundled pictures; initMainView shows one picked at random when no file was passed in, so the
     * overlay still has a picture to fit to.
     */
    private int[] mDefaultImg = {R.drawable.b1, R.drawable.b3, R.drawable.b4};//默认的3张图片

    /**
     * 1 means the overlay layout still has to run: onWindowFocusChanged runs updateWatermarkView
     * and clears it, and the UI_UPDATE_DEFAULT message sets it back to 1 while mSrcImage has no
     * height yet.
     */
    private int FirstUpdate = 1;//数据初始化标识

    private Bitmap mFirstLoadedImg = null;//点击原图按钮后加载的原始图片
    private Bitmap mBlurBackgroundImg = null;//背景模糊图片
    private Bitmap mLeftBottomImg = null;//左下角图片
    /**
     * Current non-GIF watermark bitmap with alpha applied. It is rebuilt whenever the watermark
     * kind or alpha changes, and in onDestroy its rotated height is saved to MyConfig before it is
     * recycled.
     */
    private Bitmap mRightShuiyinImg = null;//右下角水印图片

    /**
     * Size in pixels of the thumbnail setPreviewView puts on the original-picture button;
     * initMainView uses MyConfig.BOTTOM_SQURE_WIDTH and BOTTOM_SQURE_HEIGHT instead.
     */
    public int ORIGINAL_BUTTON_WIDTH = 400;
    public int ORIGINAL_BUTTON_HEIGHT = 400;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each one
     * decides how the returned path is turned into the watermark and which kind is stored in
     * MyConfig.
     */
    public int LOAD_FROM_GALLERY = 0;
    public int LOAD_TEMPLATE = 3;//加载范例
    public int LOAD_STICK = 4;//加载表情符号
    public int LOAD_DEFINE_TEMPLATE = 5;//加载定制化的template

    private ImageButton mWatermarkButton;
    private ImageButton mButtonSave;
    private ImageView mBackgroundLayout;
    private Button mButtonImage;
    private ImageView mOriginalPictureButton;
    private GifImageView mSrcImage;

    private GifWatermarkImageView mWaterMarkImageView;

    private Context mContext;

    private VerticalSeekBar verticalAlphaSeekBar;
    /**
     * Image-list popup, built anew on each tap of the picture button when pictures exist; the back
     * key and onPause both consult it.
     */
    private PopupWindow popupWindow;
    private PopupWindow hardDecodePopupWindow;
    /**
     * Created by each SaveImagesProcessTask and shown, retitled and dismissed through
     * mProgressHandler so background code never touches it directly.
     */
    private ProgressDialog progressDialog;

    /**
     * Decoded source pictures keyed by MD5Config.generatePassword of the path. Soft references let
     * the VM reclaim them under memory pressure, and getFirstLoadingImg decodes again when one has
     * been cleared. Created lazily and dropped in onDestroy.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = null;
    /**
     * Per-image values filled by calculateAllScaleAndPoint, index-aligned with mListImgFiles:
     * display scale (view pixels per image pixel), width/height ratio, and watermark centre in
     * image pixels. saveCurrentBitmap reads them by the same index, so they must be refilled
     * whenever the list or the placement changes.
     */
    private ArrayList<Double> m_fImgZoomScale = new ArrayList<Double>();
    private ArrayList<Double> m_fImgWidthDivHeight = new ArrayList<Double>();
    private ArrayList<PointF> m_pfImgMarkCenter = new ArrayList<PointF>();

    /**
     * Message codes for mHandler; the PROGRESS codes below reuse the integers 1 and 2, which works
     * because each set goes to its own handler.
     */
    private int UI_UPDATE_DEFAULT = 1;
    private int UI_UPDATE_SELECTED = 2;
    private int PROGRESS_DIALOG_SHOW = 1;
    private int PROGRESS_DIALOG_DISMISS = 2;
    private int PROGRESS_DIALOG_UPDATEVALUE = 3;
    /**
     * Last value from the alpha seek bar; the vertical-bar listener stores it in MyConfig and
     * rebuilds the watermark with it when the drag ends.
     */
    private int current = 0;
    /**
     * Rating dialog, held in a field so its button listeners can dismiss it and clear the
     * reference.
     */
    private Dialog dialog = null;

    /**
     * Returns a GifDrawable for paths ending in ".gif", so animated sources and watermarks keep
     * playing, and whatever Drawable.createFromPath decodes otherwise. A missing file or a GIF
     * that fails to open gives null; an upper-case ".GIF" goes to the non-GIF branch.
     */
    public Drawable getDrawableByPath(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                if (path.endsWith(".gif")) {
                    return new GifDrawable(f);
                } else {
                    return Drawable.createFromPath(path);
                }
            }
        } catch (IOException e) {


        }
        return null;
    }

    /**
     * Only records the value while dragging; the work happens in the vertical-bar listener set in
     * initViews once the drag stops.
     */
    SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            current = progress;
        }
    };
    /**
     * Moves progress-dialog changes onto the main thread, since the save task and saveGifAllFrame
     * post from the background. For UPDATEVALUE, obj is the title, arg1 the current step and arg2
     * the total; the max is set before the progress so the new value is not clamped to an old max.
     */
    Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A SHOW arriving while the dialog is already visible is ignored, so repeated posts
            // are harmless.
            if (PROGRESS_DIALOG_SHOW == msg.what) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (PROGRESS_DIALOG_DISMISS == msg.what) {
                progressDialog.dismiss();
            } else if (PROGRESS_DIALOG_UPDATEVALUE == msg.what) {
                progressDialog.setTitle((String) (msg.obj));
                progressDialog.setMax(msg.arg2);
                progressDialog.setProgress(msg.arg1);
            }
        }

    };

    /**
     * UI_UPDATE_SELECTED shows the last selected file and lays out the overlay; initMainView posts
     * it 250 ms after loading. UI_UPDATE_DEFAULT lays out at once if mSrcImage already has a
     * height, otherwise it defers to the next window-focus change.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UI_UPDATE_SELECTED) {
                mSrcImage.setImageDrawable(getDrawableByPath(mListImgFiles.get(mListImgFiles.size() - 1)));
                updateWatermarkView();
            } else if (msg.what == UI_UPDATE_DEFAULT) {
                L.l("==============update default=====" + mFirstLoadedImg);
                if (mSrcImage.getHeight() > 0) {
                    updateWatermarkView();
                } else {
                    FirstUpdate = 1;
                }
            }

        }
    };

    /**
     * The first focus gain is the earliest point at which view sizes are known; the layout math
     * divides by mSrcImage's width and height, so it runs here once per FirstUpdate set to 1.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (FirstUpdate == 1) {
            L.l("=====from onWindowFucus=======");
            updateWatermarkView();
            FirstUpdate = 0;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sizes the overlay to the area the picture fills inside mSrcImage when fitted whole, centres
     * the watermark in it and installs the drawable. Example: a 4000x3000 picture in a 1080x1600
     * view is wider (1.33 > 0.675), so the scale is 1080/4000 = 0.27, the overlay becomes
     * 1080x810, and the centre is (540, 800 - 395) = (540, 405), the middle of the overlay. Video
     * watermarks return before any of this.
     */
    private void updateWatermarkView() {
        //视频水印暂时不处理
        if (isVideoWatermark()) {
            return;
        } else {
            showImgWatermark();
            mWaterMarkImageView.setFramePadding(0);
            double fImgRatioView = 0.0;
            PointF pfFormer = new PointF();
            ViewGroup.LayoutParams lp = mWaterMarkImageView.getLayoutParams();
            // The aspect comparison picks the binding side: a wider picture fills the view width
            // and leaves bands above and below, otherwise it fills the height and leaves bands at
            // the sides.
            if (mFirstLoadedImg.getWidth() * 1.0 / mFirstLoadedImg.getHeight() > (mSrcImage.getWidth() * 1.0 / mSrcImage.getHeight())) {
                //横屏
                fImgRatioView = mSrcImage.getWidth() * 1.0 / mFirstLoadedImg.getWidth();
                lp.height = (int) (fImgRatioView * mFirstLoadedImg.getHeight());
                lp.width = mSrcImage.getWidth();
                mWaterMarkImageView.setLayoutParams(lp);

                pfFormer.x = mSrcImage.getWidth() / 2;
                pfFormer.y = mSrcImage.getHeight() / 2 - (mSrcImage.getHeight() - lp.height) / 2;
            } else {
                // Example: a 1000x3000 picture in a 1080x1600 view gives scale 1600/3000 = 0.533,
                // an overlay 533 wide, and a centre x of 540 - 547/2 = 267.
                fImgRatioView = mSrcImage.getHeight() * 1.0 / mFirstLoadedImg.getHeight();
                //竖屏
                lp.width = (int) (fImgRatioView * mFirstLoadedImg.getWidth());
                lp.height = mSrcImage.getHeight();
                mWaterMarkImageView.setLayoutParams(lp);

                pfFormer.x = mSrcImage.getWidth() / 2 - (mSrcImage.getWidth() - lp.width) / 2;
                pfFormer.y = mSrcImage.getHeight() / 2;
            }
            mWaterMarkImageView.setCenterPoint(pfFormer);
            // A GIF watermark is loaded again from its file so it animates; the other kinds use
            // the prebuilt bitmap, which already carries the alpha.
            if (isGifWatermark()) {
                //在有gif水印的时候，alpha值的调节不起作用
                String watermarkGif = MyConfig.getDefaultWatermarkPath(this);
                mWaterMarkImageView.setWaterMarkDrawable(getDrawableByPath(watermarkGif));
            } else {
                mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg));
            }
            mWaterMarkImageView.setEditable(true);
            mWaterMarkImageView.invalidate();
        }
    }

    private boolean isPictureWatermark() {
        return MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE;
    }

    private boolean isVideoWatermarkType() {
        return MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_VIDEO;
    }

    /**
     * Back closes the image popup when it is showing and finishes the activity otherwise; the key
     * is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first: initViews ends in initMainView, which reads mListImgFiles.
        initData();
        initViews();
    }

    /**
     * ACTION_VIEW opens a single image, by its decoded path (a space is a space, not "%20").
     * Otherwise the whole selection from the "All" bundle replaces the list.
     */
    private void initData() {
        if (getIntent() != null) {
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                String strImgPath = getIntent().getData().getPath();
                if (strImgPath != null) {
                    mListImgFiles.add(strImgPath);
                }
            } else {
                Bundle extras = getIntent().getBundleExtra("All");
                if (extras != null) {
                    mListImgFiles = extras.getStringArrayList("AllSelected");
                }
            }
        }
        this.mContext = this;
    }

    /**
     * A null Intent is ignored, so a result without data changes nothing even with RESULT_OK. Each
     * accepted branch stores the new watermark kind and path in MyConfig before building it, so
     * later rebuilds on save or alpha change use the same choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if (resultCode == Activity.RESULT_OK && requestCode == RESULT_CAMERA_IMAGE) {
                // The camera branch places the watermark at the middle of mSrcImage rather than
                // fitting the overlay to the picture's bounds.
                mFirstLoadedImg = BitmapFactory.decodeFile(mStringCameraImgPathName);
                mSrcImage.setImageDrawable(getDrawableByPath(mStringCameraImgPathName));

                PointF pFormer = new PointF();
                pFormer.x = mSrcImage.getWidth() / 2;
                pFormer.y = mSrcImage.getHeight() / 2;
                mWaterMarkImageView.setCenterPoint(pFormer);
                mWaterMarkImageView.invalidate();

            } else if (requestCode == LOAD_FROM_GALLERY && resultCode == RESULT_OK) {
                // The path is kept in MyConfig as well as decoded here: the drawable from
                // getDrawableByPath keeps a GIF animated on screen, while mRightShuiyinImg holds a
                // still decode.
                MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_PICTURE);
                Bundle extras = data.getBundleExtra("All_Shuiyin");
                String selectImgFile = extras.getString("Shuiyin_Path");
                MyConfig.setDefaultWatermarkPath(this, selectImgFile);
                Drawable d = getDrawableByPath(selectImgFile);
                mRightShuiyinImg = BitmapFactory.decodeFile(selectImgFile);
                // Puts the cached source bitmap back on mSrcImage, replacing any GIF drawable that
                // was showing there.
                mSrcImage.setImageBitmap(mFirstLoadedImg);
                showImgWatermark();
                mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());
                mWaterMarkImageView.setWaterMarkDrawable(d);
                mWaterMarkImageView.invalidate();

            } else if ((requestCode == LOAD_DEFINE_TEMPLATE || requestCode == LOAD_TEMPLATE) && (resultCode == Activity.RESULT_OK)) {
                // Results from TemplateActivity and from CustomizeMainActivity share this branch
                // and both return the file under "bitmapPath".
                String bitmapPath = data.getStringExtra("bitmapPath");
                showImgWatermark();
                setTemplateBitmapForWatermark(bitmapPath);
            } else if (requestCode == LOAD_STICK && (resultCode == Activity.RESULT_OK)) {
                String bitmapPath = data.getStringExtra("bitmapPath");
                // A missing or empty sticker path leaves the current watermark as it was.
                if (bitmapPath != null && !bitmapPath.isEmpty()) {
                    showImgWatermark();
                    setStickBitmap(bitmapPath);
                }
            }
        }
    }

    private void showImgWatermark() {
        mWaterMarkImageView.setVisibility(View.VISIBLE);
        mWaterMarkImageView.setEditable(true);
        mWaterMarkImageView.invalidate();
    }

    /**
     * Refits the overlay to the current picture and keeps the watermark at the same relative
     * place: the old centre becomes fractions of the old overlay size, which are applied to the
     * new one. Example: centre (540, 405) in a 1080x810 overlay is (0.5, 0.5); for a 1000x3000
     * picture in a 1080x1600 view the overlay becomes 533x1600 and the centre (266.5, 800).
     * mFirstLoadedImg must not be null.
     */
    public PointF adjustWatermarkCenterPoint() {
        ViewGroup.LayoutParams lp = mWaterMarkImageView.getLayoutParams();

        double fPreImgRatio = mFirstLoadedImg.getWidth() * 1.0 / mFirstLoadedImg.getHeight();
        double fCurrImgRatio = mSrcImage.getWidth() * 1.0 / mSrcImage.getHeight();
        PointF pfFormer = mWaterMarkImageView.getCenterPoint();
        L.l("========pfFormer=====x:" + pfFormer.x + "======y:" + pfFormer.y);
        // A centre of (0, 0) means the watermark has not been placed yet, so it starts at the
        // middle of mSrcImage.
        if (pfFormer.x == 0 && pfFormer.y == 0) {
            pfFormer.x = mSrcImage.getWidth() / 2;
            pfFormer.y = mSrcImage.getHeight() / 2;
        } else {
            L.l("========pfFormer=1====x:" + pfFormer.x + "======y:" + pfFormer.y);
            double fImgRatioView = 0.0;
            double fWidthRatio = pfFormer.x * 1.0 / mWaterMarkImageView.getWidth();
            double fHeightRatio = pfFormer.y * 1.0 / mWaterMarkImageView.getHeight();
            //图片比屏幕宽，缩放比例等于宽度
            if (fPreImgRatio > fCurrImgRatio) {

                fImgRatioView = mSrcImage.getWidth() * 1.0 / mFirstLoadedImg.getWidth();
                lp.height = (int) (fImgRatioView * mFirstLoadedImg.getHeight());
                lp.width = mSrcImage.getWidth();
                mWaterMarkImageView.setLayoutParams(lp);
                pfFormer.x = (float) (mSrcImage.getWidth() * fWidthRatio);
                pfFormer.y = (float) (lp.height * fHeightRatio);
            } else {
                fImgRatioView = mSrcImage.getHeight() * 1.0 / mFirstLoadedImg.getHeight();
                lp.width = (int) (fImgRatioView * mFirstLoadedImg.getWidth());
                lp.height = mSrcImage.getHeight();
                mWaterMarkImageView.setLayoutParams(lp);
                pfFormer.x = (float) (lp.width * fWidthRatio);
                pfFormer.y = (float) (mSrcImage.getHeight() * fHeightRatio);
            }
        }
        return pfFormer;
    }

    /**
     * Stickers are read through CoverImageManager.getStickEncrypt rather than BitmapFactory; the
     * kind and path go to MyConfig first so later rebuilds pick the sticker.
     */
    private void setStickBitmap(String stickPath) {
        MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_STICK);
        MyConfig.setDefaultWatermarkPath(this, stickPath);
        mRightShuiyinImg = CoverImageManager.getStickEncrypt(stickPath);
        updateWatermarkButton();
    }

    /**
     * Refits the overlay and shows mRightShuiyinImg with no frame padding; callers must assign
     * mRightShuiyinImg before calling.
     */
    public void updateWatermarkButton() {
        mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());
        mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg));
        mWaterMarkImageView.setFramePadding(0);
        mWaterMarkImageView.setEditable(true);
        mWaterMarkImageView.invalidate();
    }

    /**
     * Templates are plain image files, decoded directly; kind and path are stored before the
     * overlay is updated.
     */
    private void setTemplateBitmapForWatermark(String bitmapPath) {
        MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_TEMPLATE);
        MyConfig.setDefaultWatermarkPath(this, bitmapPath);
        mRightShuiyinImg = BitmapFactory.decodeFile(bitmapPath);
        updateWatermarkButton();
    }

    /**
     * Recycles the large bitmaps. Before the watermark bitmap goes, it is transformed through the
     * overlay's current matrix and the resulting height is stored with
     * MyConfig.setImgWatermarkHeight; doWatermarkImg and scrollMakeBitmapAlpha later scale picture
     * and sticker watermarks to that height, so the size chosen on screen carries over to the next
     * session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFirstLoadedImg != null) {
            mFirstLoadedImg.recycle();
            mFirstLoadedImg = null;
        }

        if (mBlurBackgroundImg != null) {
            mBlurBackgroundImg.recycle();
            mBlurBackgroundImg = null;
        }
        if (mLeftBottomImg != null) {
            mLeftBottomImg.recycle();
            mLeftBottomImg = null;
        }

        //video watermark打水印的时候走的是另外的一个逻辑
        if (!isVideoWatermark()) {
            if (mRightShuiyinImg != null) {
                float fWatermarkScale = 1.0f;
                Matrix rotateMatrix = mWaterMarkImageView.getWaterMarkMatrix(fWatermarkScale);
                int w = mRightShuiyinImg.getWidth();
                int h = mRightShuiyinImg.getHeight();

                Bitmap bitmapDest = null;
                // Bitmap.createBitmap throws on a zero width or height, hence the guard.
                if (w > 0 && h > 0) {
                    bitmapDest = Bitmap.createBitmap(mRightShuiyinImg, 0, 0, w, h, rotateMatrix, true);
                } else {
                    bitmapDest = null;
                }

                if (bitmapDest != null) {
                    MyConfig.setImgWatermarkHeight(bitmapDest.getHeight());
                    bitmapDest.recycle();
                }

                mRightShuiyinImg.recycle();
                mRightShuiyinImg = null;
            }
        }

        imageCache = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the source picker tagged as coming from this screen and, when pictures are already
     * chosen, passes them in the "IMG" bundle under "IMGLIST". It is started without a request
     * code, so onActivityResult never sees its result.
     */
    private void startSelectOriginalPicturesActivity() {
        Intent intent = new Intent(BlindImgMainActivity.this, SelectOriginalPicturesActivity.class);
        intent.putExtra("activity_tag", "blind_img_activity");

        if (mListImgFiles != null && mListImgFiles.size() > 0) {
            Bundle extras = new Bundle();
            extras.putStringArrayList("IMGLIST", mListImgFiles);
            intent.putExtra("IMG", extras);
        }

        BlindImgMainActivity.this.startActivity(intent);
    }

    /**
     * Shows picture id of mListImgFiles: loads it through the cache, rebuilds the blurred backdrop
     * and the button thumbnail, then refits the overlay with adjustWatermarkCenterPoint. When
     * loading throws IOException, mFirstLoadedImg keeps the previous picture, and the blur and
     * fitting use that one.
     */
    public synchronized void setPreviewView(int id) {
        try {
            mFirstLoadedImg = getFirstLoadingImg(mListImgFiles.get(id));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapUtil.blur(BlindImgMainActivity.this, mFirstLoadedImg, MyConfig.getScreenWidth(BlindImgMainActivity.this), MyConfig.getScreenHeight(BlindImgMainActivity.this));
        mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        mOriginalPictureButton.setImageBitmap(ThumbnailUtils.extractThumbnail(mFirstLoadedImg, ORIGINAL_BUTTON_WIDTH, ORIGINAL_BUTTON_HEIGHT));
        Drawable imgDrawable = getDrawableByPath(mListImgFiles.get(id));
        mSrcImage.setImageDrawable(imgDrawable);
        mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());
        // Picture watermarks are reloaded from their path, which keeps a GIF animated; other kinds
        // reuse the bitmap with alpha already applied.
        if (isPictureWatermark()) {
            mWaterMarkImageView.setWaterMarkDrawable(getDrawableByPath(MyConfig.getDefaultWatermarkPath(BlindImgMainActivity.this)));
        } else {
            mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg));
        }
        mWaterMarkImageView.invalidate();
    }

    /**
     * Cache lookup keyed by a hash of the path. A miss, or a soft reference the VM has cleared,
     * triggers BitmapUtil.revitionImageSize and stores a fresh reference; a hit returns the cached
     * bitmap without touching the file.
     */
    public Bitmap getFirstLoadingImg(String imgPath) throws IOException {
        Bitmap bitmap = null;
        String strPictureName = MD5Config.generatePassword(imgPath);

        // The map is created on first use, so the very first call always decodes.
        if (imageCache == null) {
            imageCache = new HashMap<String, SoftReference<Bitmap>>();
            bitmap = BitmapUtil.revitionImageSize(imgPath);
            SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap);
            imageCache.put(strPictureName, bitmapSoftReference);
        } else {
            if (imageCache.containsKey(strPictureName)) {
                SoftReference<Bitmap> bitmapRef = imageCache.get(strPictureName);
                bitmap = bitmapRef.get();
                if (bitmap == null) {
                    bitmap = BitmapUtil.revitionImageSize(imgPath);
                    bitmapRef = new SoftReference<Bitmap>(bitmap);
                    imageCache.put(strPictureName, bitmapRef);
                }
            } else {
                bitmap = BitmapUtil.revitionImageSize(imgPath);
                SoftReference<Bitmap> bitmapSoftReference = new SoftReference<Bitmap>(bitmap);
                imageCache.put(strPictureName, bitmapSoftReference);
            }
        }

        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dismisses the progress dialog and the image popup whenever the screen leaves the foreground;
     * a running save task is not cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Dispatch by view id: the load button finishes back to the caller, the picture button opens
     * the picker or the list popup, the watermark button opens the kind chooser, and save starts
     * the batch unless no picture is chosen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_load_img) {
            finish();
        } else if (v.getId() == R.id.img_xiangce) {
            if (mListImgFiles.size() <= 0) {
                // With nothing selected the picker opens straight away, provided PermissionUtils
                // reports storage read and write access.
                if (PermissionUtils.haveWriteRead(this, this, 0, false)) {
                    startSelectOriginalPicturesActivity();
                }

            } else {
                popupWindow = showPicturesPopupWindow(mContext, R.layout.popup_window_xiangce, R.drawable.xiangce_bg);

                // Anchored on the picture button, shifted 30 px left and up by 2.5 button heights.
                // The long-press hint toast appears until MyConfig's counter reaches
                // Long_Pressed_Max.
                popupWindow.showAsDropDown(mOriginalPictureButton, -30, -(int) (mOriginalPictureButton.getHeight() * 2.5));
                if (MyConfig.getLongPressedListItemCount(this) < MyConfig.Long_Pressed_Max) {
                    Toast.makeText(BlindImgMainActivity.this, getResources().getString(R.string.long_press_list_item_cancel), Toast.LENGTH_LONG).show();
                    MyConfig.setLongPressedListItemCount(this, MyConfig.getLongPressedListItemCount(this) + 1);
                }


            }
        } else if (v.getId() == R.id.img_shuiyin) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BlindImgMainActivity.this);
            // The tapped index goes to handleOptionItemSelected, so the order of R.array.options
            // must match its cases.
            builder.setItems(R.array.options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleOptionItemSelected(which);

                }
            });
            builder.show();
        } else if (v.getId() == R.id.btn_save_share) {
            if (mListImgFiles.size() == 0) {
                Toast.makeText(BlindImgMainActivity.this, getResources().getString(R.string.press_downleft_select_original), Toast.LENGTH_SHORT).show();
            } else {
                // Hard decoding is switched off in MyConfig before each save.
                MyConfig.setIsHardDecode(this, 0);
                saveBitmapNow();
            }
        }
    }

    /**
     * Computes the per-image placement on the main thread, then starts the background save over
     * mListImgFiles. Both branches do the same work; the first also bumps MyConfig's save counter,
     * which therefore stops at 3.
     */
    public void saveBitmapNow() {
        if (MyConfig.getRepaintPictureSaveCount(BlindImgMainActivity.this) < 3) {
            int count = MyConfig.getRepaintPictureSaveCount(BlindImgMainActivity.this) + 1;
            calculateAllScaleAndPoint();
            new SaveImagesProcessTask(BlindImgMainActivity.this).execute(mListImgFiles);
            MyConfig.setRepaintPictureSaveCount(BlindImgMainActivity.this, count);
        } else {
            calculateAllScaleAndPoint();
            new SaveImagesProcessTask(BlindImgMainActivity.this).execute(mListImgFiles);
        }
    }

    @SuppressWarnings("deprecation")
    protected void showCommentDialog() {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.comment_title));
        builder.setMessage(getResources().getString(R.string.comment_message));
        builder.setBackButton(getResources().getString(R.string.comment_sure),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        MyConfig.setRepaintComment(BlindImgMainActivity.this, 1);
                        dialog.dismiss();
                        dialog = null;

                        //go to the market
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvolin.moutianshuiyinwang"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setConfirmButton(getResources().getString(R.string.comment_cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                dialog = null;

            }
        });
        dialog = builder.createQuitDialog();

        dialog.show();
    }

    /**
     * Maps the on-screen watermark to every picture in the batch, reading only image headers so no
     * pixels are loaded. The centre is kept as a fraction of the overlay and applied to each
     * picture's own size; the scale is that picture's fit factor in mSrcImage. Example: centre
     * (270, 405) in a 1080x810 overlay is (0.25, 0.5); a 4000x3000 picture in a 1080x1600 view
     * gets scale 0.27 and centre (1000, 1500). Reads view sizes, so it must run on the main thread
     * before the save task.
     */
    private void calculateAllScaleAndPoint() {
        int count = mListImgFiles.size();
        m_fImgZoomScale.clear();
        m_fImgWidthDivHeight.clear();
        m_pfImgMarkCenter.clear();
        PointF pfFormer = new PointF();
        int viewWidth = mSrcImage.getWidth();
        int viewHeight = mSrcImage.getHeight();
        pfFormer = mWaterMarkImageView.getCenterPoint();
        double fWidthRatio = pfFormer.x * 1.0 / mWaterMarkImageView.getWidth();
        double fHeightRatio = pfFormer.y * 1.0 / mWaterMarkImageView.getHeight();

        for (int i = 0; i < count; ++i) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mListImgFiles.get(i), options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            double fRatio = imgWidth * 1.0 / imgHeight;

            //图片比屏幕宽，缩放比例等于宽度
            if (fRatio > (mSrcImage.getWidth() * 1.0 / mSrcImage.getHeight())) {
                m_fImgZoomScale.add(viewWidth * 1.0 / imgWidth);
            } else {
                m_fImgZoomScale.add(viewHeight * 1.0 / imgHeight);
            }

            m_fImgWidthDivHeight.add(fRatio);

            PointF pfXY = new PointF();
            pfXY.x = (float) (fWidthRatio * imgWidth);
            pfXY.y = (float) (fHeightRatio * imgHeight);
            m_pfImgMarkCenter.add(pfXY);
        }

    }

    /**
     * 0 opens the text watermark settings dialog, with a hint toast limited by a MyConfig counter;
     * 1 opens the watermark picture picker, 2 stickers and 3 templates, each returning through
     * onActivityResult under its request code.
     */
    private void handleOptionItemSelected(int which) {

        switch (which) {
            case 0:
                MTDialogManager.getInstance().showWatermarkSettingDialog(this, this);
                if (MyConfig.getLongPressedCount(this) < MyConfig.Long_Pressed_Max) {

                    Toast.makeText(BlindImgMainActivity.this, getResources().getString(R.string.long_press_select_pics), Toast.LENGTH_LONG).show();
                    MyConfig.setLongPressedCount(this, MyConfig.getLongPressedCount(this) + 1);
                }


                break;
            case 1:
                Intent intent = new Intent(BlindImgMainActivity.this, SelectWatermarkPictureActivity.class);
                intent.putExtra("activity_tag", "img_blind");
                startActivityForResult(intent, LOAD_FROM_GALLERY);
                break;
            case 2:
                Intent intent2 = new Intent(BlindImgMainActivity.this, StickActivity.class);
                startActivityForResult(intent2, LOAD_STICK);
                break;
            case 3:
                Intent intent3 = new Intent(BlindImgMainActivity.this, TemplateActivity.class);
                startActivityForResult(intent3, LOAD_TEMPLATE);
                break;
            default:
                break;
        }

    }

    /**
     * Long press is a shortcut: the picture button opens the picker even when pictures are already
     * chosen, and the watermark button goes straight to picture selection.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.img_xiangce) {
            startSelectOriginalPicturesActivity();
        } else if (v.getId() == R.id.img_shuiyin) {
            startSelectWatermarkPictureActivity();
        }

        // Consumed, so the click's popup or dialog does not open over the started screen.
        return true;
    }

    private void startSelectWatermarkPictureActivity() {
        Intent intent = new Intent(BlindImgMainActivity.this, SelectWatermarkPictureActivity.class);
        intent.putExtra("activity_tag", "img_blind");
        startActivityForResult(intent, LOAD_FROM_GALLERY);
    }

    /**
     * Binds the views and listeners, restores the saved alpha on the seek bar, and ends with
     * initMainView, so it needs mListImgFiles from initData.
     */
    private void initViews() {
        L.title_white(this);
        setContentView(R.layout.activity_blind_img_main);
        mButtonImage = (Button) findViewById(R.id.btn_load_img);
        mOriginalPictureButton = (ImageView) findViewById(R.id.img_xiangce);
        mWatermarkButton = (ImageButton) findViewById(R.id.img_shuiyin);
        mWaterMarkImageView = (GifWatermarkImageView) findViewById(R.id.iv_watermark);
        mBackgroundLayout = (ImageView) findViewById(R.id.idlayout);

        mButtonSave = (ImageButton) findViewById(R.id.btn_save_share);
        verticalAlphaSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
        mSrcImage = (GifImageView) findViewById(R.id.imgview_src);

        mButtonImage.setOnClickListener(this);
        mButtonSave.setOnClickListener(this);
        mOriginalPictureButton.setOnClickListener(this);
        mWatermarkButton.setOnClickListener(this);
        mOriginalPictureButton.setOnLongClickListener(this);
        mWatermarkButton.setOnLongClickListener(this);
        verticalAlphaSeekBar.setProgress(MyConfig.getDefaultWatermarkAlpha(this));
        verticalAlphaSeekBar.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
        verticalAlphaSeekBar.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Alpha is not applied to GIF watermarks, so a GIF only gets a toast and the
                // stored alpha stays unchanged.
                if (isGifWatermark()) {
                    Toast.makeText(BlindImgMainActivity.this, R.string.gif_alpha_warm, Toast.LENGTH_SHORT).show();
                } else {
                    // Stored before the rebuild because scrollMakeBitmapAlpha reads the alpha back
                    // from MyConfig.
                    MyConfig.setDefaultWatermarkAlpha(mContext, current);
                    scrollMakeBitmapAlpha(current);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });

        // Tapping inside the watermark reopens the editor for its kind: text settings, the picture
        // picker, or the template customizer; stickers and video do nothing.
        mWaterMarkImageView.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {

            @Override
            public void onTouchInTheWaterMark() {
                int type = MyConfig.getDefaultWatermarkWatermarkType(BlindImgMainActivity.this);
                if (type == MyConfig.WATERMARK_TYPE_WORD) {
                    MTDialogManager.getInstance().showWatermarkSettingDialog(BlindImgMainActivity.this, BlindImgMainActivity.this);
                } else if (type == MyConfig.WATERMARK_TYPE_PICTURE) {
                    startSelectWatermarkPictureActivity();
                } else if (type == MyConfig.WATERMARK_TYPE_TEMPLATE) {
                    Intent intent = new Intent(BlindImgMainActivity.this, CustomizeMainActivity.class);
                    BlindImgMainActivity.this.startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
                }
            }

            @Override
            public void onWaterMarkViewTouchEvent(MotionEvent event) {

            }
        });
        initMainView();
    }

    /**
     * Builds the watermark bitmap for the kind stored in MyConfig. Text is rendered from
     * MyConfig's colours, shadow, text, alpha and typeface; picture and sticker are scaled to
     * MyConfig.getImgWatermarkHeight with their aspect kept and given the saved alpha; a template
     * keeps its own size; video takes one frame of the file. An unreadable picture, sticker or
     * template gives the text watermark; an unknown kind gives null.
     */
    private Bitmap doWatermarkImg() {
        Bitmap bitmap = null;

        L.l("=====================type:" + MyConfig.getDefaultWatermarkWatermarkType(this));
        if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_WORD) {
            bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                    MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), null, DpiHelper.getDpi(mContext));
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE) {
            Bitmap mbitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
            if (mbitmap != null) {
                double fImgRatio = mbitmap.getWidth() * 1.0 / mbitmap.getHeight();
                // Example: a 600x300 picture with a stored height of 120 has ratio 2.0 and becomes
                // a 240x120 thumbnail before the alpha is applied.
                bitmap = ImageUtil.getTransparentBitmap(ThumbnailUtils.extractThumbnail(mbitmap, (int) (fImgRatio * MyConfig.getImgWatermarkHeight()), MyConfig.getImgWatermarkHeight()), MyConfig.getDefaultWatermarkAlpha(this));
            } else {
                bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                        MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), null, DpiHelper.getDpi(mContext));
            }
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
            String templatePath = MyConfig.getDefaultWatermarkPath(this);
            File templateFile = new File(templatePath);
            if (templateFile.exists()) {
                bitmap = ImageUtil.getTransparentBitmap(BitmapFactory.decodeFile(templatePath), MyConfig.getDefaultWatermarkAlpha(this));
            }

            if (bitmap == null) {
                bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                        MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), bitmap, DpiHelper.getDpi(mContext));
            }
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_STICK) {
            Bitmap mbitmap = CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this));

            if (mbitmap != null) {
                double fImgRatio = mbitmap.getWidth() * 1.0 / mbitmap.getHeight();
                bitmap = ImageUtil.getTransparentBitmap(ThumbnailUtils.extractThumbnail(mbitmap, (int) (fImgRatio * MyConfig.getImgWatermarkHeight()), MyConfig.getImgWatermarkHeight()), MyConfig.getDefaultWatermarkAlpha(this));
            } else {
                bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                        MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), null, DpiHelper.getDpi(mContext));
            }
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_VIDEO) {
            String videoWatermarkPath = MyConfig.getDefaultWatermarkPath(this);
            // getFrameAtTime with no argument returns a frame the retriever picks. If any step
            // throws, the method returns null at once and skips the text fallback below; the
            // finally block still releases the retriever.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (!videoWatermarkPath.isEmpty()) {
                    retriever.setDataSource(videoWatermarkPath);
                }
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                return bitmap;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap == null) {


                try {
                    bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                            MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), bitmap, DpiHelper.getDpi(mContext));
                } catch (Exception e) {
                }

            }
        }
        return bitmap;
    }

    /**
     * Loads the screen state. With pictures, the last one becomes mFirstLoadedImg, drives the
     * blurred backdrop and button thumbnail, and is displayed with the overlay 250 ms later
     * through mHandler; with none, a random bundled picture is shown directly. The watermark
     * bitmap is rebuilt from MyConfig in both cases. Also called after a picture is removed in the
     * popup.
     */
    public void initMainView() {
        String openedImg = "";
        if (mListImgFiles.size() > 0) {
            openedImg = mListImgFiles.get(mListImgFiles.size() - 1);

            mRightShuiyinImg = doWatermarkImg();

            try {
                mFirstLoadedImg = getFirstLoadingImg(openedImg);
                // When decoding fails, the previous mFirstLoadedImg and backdrop stay in use.
                mBlurBackgroundImg = BitmapUtil.blur(this, mFirstLoadedImg, MyConfig.getScreenWidth(this), MyConfig.getScreenHeight(this));
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mBlurBackgroundImg));
            mLeftBottomImg = ThumbnailUtils.extractThumbnail(mFirstLoadedImg, MyConfig.BOTTOM_SQURE_WIDTH, MyConfig.BOTTOM_SQURE_HEIGHT);
            mOriginalPictureButton.setImageBitmap(mLeftBottomImg);
            mHandler.sendEmptyMessageDelayed(UI_UPDATE_SELECTED, 250);
        } else {
            Random rand = new Random();
            mRightShuiyinImg = doWatermarkImg();
            mFirstLoadedImg = BitmapUtil.getBitmapDecodeStreamFromId(this, mDefaultImg[rand.nextInt(mDefaultImg.length)]);
            mBlurBackgroundImg = BitmapUtil.blur(BlindImgMainActivity.this, mFirstLoadedImg,
                    MyConfig.getScreenWidth(BlindImgMainActivity.this), MyConfig.getScreenHeight(BlindImgMainActivity.this));

            mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mBlurBackgroundImg));
            mOriginalPictureButton.setImageBitmap(ThumbnailUtils.extractThumbnail(mFirstLoadedImg, MyConfig.BOTTOM_SQURE_WIDTH, MyConfig.BOTTOM_SQURE_HEIGHT));
            mSrcImage.setImageBitmap(mFirstLoadedImg);
        }
    }

    /**
     * Builds the horizontal list popup over mListImgFiles. Positions 0 to size-1 are pictures and
     * position size is the trailing add tile, which opens the picker; tapping a picture previews
     * it. Long-pressing a picture removes it from the list, refreshes the adapter and reloads the
     * main view. The popup is focusable and has a background, so the back key and touches outside
     * close it.
     */
    private PopupWindow showPicturesPopupWindow(Context context, int layoutId, int backgroundId) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        HorizontalListView listView = (HorizontalListView) view.findViewById(R.id.img_horizon_listview2);
        final HorizontalListViewAdapter adapter = new HorizontalListViewAdapter(this, mListImgFiles);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (position == mListImgFiles.size()) {
                    startSelectOriginalPicturesActivity();
                } else {
                    setPreviewView(position);
                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The add tile after the last image is no image: nothing to remove.
                if (position == mListImgFiles.size()) {
                    return true;
                }
                if (mListImgFiles.size() != 0)
                    mListImgFiles.remove(position);
                adapter.setImgPath(mListImgFiles);
                adapter.notifyDataSetChanged();
                initMainView();
                Toast.makeText(BlindImgMainActivity.this, getResources().getString(R.string.cancel_select_success), Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(getResources().getDrawable(backgroundId));
        return pw;
    }

    /**
     * Two modes. With curPathName null, a path containing spaces is renamed to the same path with
     * every space removed, directories included; a path without spaces is returned untouched. With
     * curPathName given and no spaces in originPath, the file at originPath is moved to
     * curPathName. When the target does not exist, an empty file is created first so the rename
     * has something to replace. The absolute target path is returned only when the rename
     * succeeds; otherwise the file stays where it was, and originPath is returned. A file already
     * at the space-free name is another file: it is kept, and originPath is used as it is.
     */
    private String dealSpacePath(String originPath, String curPathName) {
        if (originPath != null && (originPath.contains(" ") || originPath.contains(" "))) {
            // Example: "/a b/c d.png" becomes "/ab/cd.png"; if the folder "/ab" does not exist,
            // createNewFile throws, the exception is printed, and "/a b/c d.png" is returned.
            curPathName = originPath.replaceAll(" ", "");
            if (new File(curPathName).exists()) {
                return originPath;
            }
        } else if (curPathName == null) {
            return originPath;
        }
        File curFile = new File(originPath);
        File newFile = new File(curPathName);

        boolean ret = false;
        // An existing target is replaced by the rename directly; a created placeholder that the
        // rename could not replace is deleted so no empty file is left behind.
        if (newFile.exists()) {
            ret = curFile.renameTo(newFile);
        } else {
            try {
                newFile.createNewFile();
                ret = curFile.renameTo(newFile);
                if (!ret) {
                    newFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ret) {
            curPathName = newFile.getAbsolutePath();
        } else {
            curPathName = originPath;
        }
        return curPathName;
    }

    /**
     * A GIF counts only under the picture kind and with a lower-case ".gif" path; the same file
     * stored under another kind is treated as a still image.
     */
    private boolean isGifWatermark() {
        return isPictureWatermark() && MyConfig.getDefaultWatermarkPath(this).endsWith(".gif");
    }

    /**
     * Video needs both the video kind and a ".mp4" path; a video kind with another extension takes
     * the image paths in updateWatermarkView, dealOutImgPath and onDestroy, while
     * dealWatermarkImgPath checks the kind alone.
     */
    private boolean isVideoWatermark() {
        return isVideoWatermarkType() && MyConfig.getDefaultWatermarkPath(this).endsWith(".mp4");
    }

    /**
     * Encodes the watermark into picture id of the batch on the save task's thread: picks the
     * output path, writes the watermark to a temp file, posts progress, converts a ".jpg" or
     * ".JPG" source to a temp PNG, then calls BlindWatermark.beginEncoder. The output is
     * media-scanned and the folder cache refreshed. Any exception is written to errorlog.txt in
     * the temp folder and false is returned.
     */
    private boolean saveCurrentBitmap(final int id, String imgPath) {
        String tempPath = dealOutImgPath(imgPath, isGifWatermark());
        String imgWatermarkPath = dealWatermarkImgPath(id);
        int markWidth = 0, markHeight = 0;

        if (!isVideoWatermark()) {
            markWidth = (int) (mWaterMarkImageView.mViewWidth / m_fImgZoomScale.get(id));
            markHeight = (int) (mWaterMarkImageView.mViewHeight / m_fImgZoomScale.get(id));
            float fLeft = m_pfImgMarkCenter.get(id).x - markWidth / 2;
            float fTop = m_pfImgMarkCenter.get(id).y - markHeight / 2;
        }
        try {

            // Progress goes through the handler because this runs off the main thread; arg1 is the
            // picture index and arg2 the batch size.
            Message message = new Message();
            message.what = PROGRESS_DIALOG_UPDATEVALUE;
            message.arg1 = id;
            message.arg2 = mListImgFiles.size();
            message.obj = "正在添加隐形水印...";
            mProgressHandler.sendMessage(message);

            boolean isJPG = false;
            // JPEG sources are re-encoded to a fixed PNG name and the encoder reads that copy
            // instead; each JPEG in a batch reuses the same name.
            if (imgPath.endsWith(".jpg") || imgPath.endsWith(".JPG")) {

                ImageUtil.generateJPGFileToPngFile(imgPath,
                        AllConstanceData.getNamePath(AllConstanceData.PicturePathName), "temp_blind_watermark.png");
                imgPath = AllConstanceData.getNamePath(AllConstanceData.PicturePathName)
                        + File.separator + "temp_blind_watermark.png";
                isJPG = true;
            }
            // The third path is the generated output, which is scanned afterwards as the finished
            // picture.
            BlindWatermark.beginEncoder(imgPath, imgWatermarkPath, tempPath);
            if (isJPG) {
                deleteTempPng(imgPath);
            }

            // finish watermark, scan the processed picture
            ImageUtil.fileScan(BlindImgMainActivity.this, tempPath);
            GetImageFolderSingleInstance.Instance(BlindImgMainActivity.this).flashInit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            saveStringToFile(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)
                    + File.separator + "errorlog.txt", e.toString());

            return false;
        }

    }

    /**
     * Marks the temporary PNG for deletion when the VM exits, if it exists.
     */
    private void deleteTempPng(String pngName) {
        File pngFile = new File(pngName);
        if (pngFile.exists()) {
            pngFile.deleteOnExit();
        }
    }

    /**
     * Returns the file the encoder reads as the watermark: a GIF re-encoded through the overlay's
     * transform, the stored video file for the video kind, or the drawable shown on screen drawn
     * through the overlay matrix and saved as tmp_watermark.png. saveTempBitmap returns an empty
     * string when writing fails.
     */
    private String dealWatermarkImgPath(int id) {
        String imgWatermarkPath = "";

        if (isGifWatermark()) {
            imgWatermarkPath = saveGifAllFrame(id);
        } else {
            if (isVideoWatermarkType()) {
                imgWatermarkPath = MyConfig.getDefaultWatermarkPath(this);
            } else {
                float fWatermarkScale = 1.0f;
                Matrix rotateMatrix = mWaterMarkImageView.getWaterMarkMatrix(fWatermarkScale);
                Drawable watermarkDrawable = mWaterMarkImageView.getWaterMarkDrawable();
                Bitmap bitmap = DrawableBitmapUtils.drawableToBitmap(watermarkDrawable);

                // Marks the bitmap as carrying alpha so the transformed copy saved as PNG keeps
                // its transparent pixels.
                bitmap.setHasAlpha(true);
                Bitmap watermarkBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);

                imgWatermarkPath = saveTempBitmap(watermarkBitmap, AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName) + File.separator + "tmp_watermark.png", false);
            }
        }
        return imgWatermarkPath;
    }

    /**
     * Creates an empty file under a generated name and returns its path. Video results go to the
     * video folder as ".mp4"; a GIF source or GIF watermark also goes to the video folder, as
     * ".gif"; everything else becomes a ".png" in the picture folder, JPEG sources included.
     */
    private String dealOutImgPath(String srcImgFileName, boolean gif) {
        String newPath = "";
        if (isVideoWatermark()) {
            newPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName)
                    + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
        } else if (srcImgFileName.endsWith("gif") || gif) {
            newPath = AllConstanceData.getNamePath(AllConstanceData.VideoPathName)
                    + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".gif");
        } else if (srcImgFileName.endsWith("png")) {
            newPath = AllConstanceData.getNamePath(AllConstanceData.PicturePathName)
                    + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
        } else {
            newPath = AllConstanceData.getNamePath(AllConstanceData.PicturePathName)
                    + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
        }

        File newFilePath = new File(newPath);
        if (!newFilePath.exists()) {
            try {
                newFilePath.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newPath;
    }

    /**
     * Background batch over the list passed to execute. The constructor creates the activity's
     * progressDialog, sized to the batch, so it must run on the main thread;
     * calculateAllScaleAndPoint must have filled the per-image lists first, since
     * saveCurrentBitmap reads them by index.
     */
    class SaveImagesProcessTask extends AsyncTask<List, Integer, Boolean> {
        Context mContext;

        public SaveImagesProcessTask(Context context) {
            mContext = context;
            progressDialog = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("正在添加隐形水印");
            progressDialog.setProgress(0);
            progressDialog.setMax(mListImgFiles.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        }

        @Override
        protected Boolean doInBackground(List... params) {
            saveBitmapByThread(params[0]);
            return null;
        }

        /**
         * For each path in order: a 200 ms pause and a GC request, rename away spaces, encode,
         * then rename back. Index i must match the per-image lists. A failed picture is logged by
         * saveCurrentBitmap and the loop goes on. Example: "/p/my pic.jpg" is moved to
         * "/p/mypic.jpg", encoded from there, then moved back to "/p/my pic.jpg".
         */
        private void saveBitmapByThread(List<String> params) {
            for (int i = 0; i < params.size(); i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String selectImg = params.get(i);
                System.gc();
                selectImg = dealSpacePath(selectImg, null);
                saveCurrentBitmap(i, selectImg);
                // Moves the file from its space-free name back to the path it had in the list.
                selectImg = dealSpacePath(selectImg, params.get(i));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The temp GIF is shared by the whole batch, so it is removed only after every image
            // is done. Only non-video watermarks reach the result screen; the dialog goes for all.
            mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            if (!isVideoWatermark()) {
                deleteTempWatermarkGif();
                GetImageFolderSingleInstance.Instance(BlindImgMainActivity.this).flashInit();
                startShareWatermarkPicturesActivity();
            }
        }
    }

    private void startShareWatermarkPicturesActivity() {
        Intent intent = new Intent(BlindImgMainActivity.this, FinishedWatermarkActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds mRightShuiyinImg for the stored kind with the alpha saved in MyConfig and installs
     * it on the overlay without refitting. The video kind leaves the bitmap as it was; a GIF
     * picture still gets its file drawable, so the alpha has no visible effect on it.
     */
    public void scrollMakeBitmapAlpha(int scroll) {        //出现滚动条时
        if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_WORD) {
            mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
                    MyConfig.getDefaultWatermarkColor(mContext), MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
                    MyConfig.getDefaultWatermarkText(mContext), MyConfig.getDefaultWatermarkAlpha(mContext), MyConfig.getDefaultTypeface(mContext), null, DpiHelper.getDpi(mContext));
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_PICTURE) {
            Bitmap bitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(BlindImgMainActivity.this));
            if (bitmap == null) {
                // An unreadable picture gives the text watermark, as doWatermarkImg does.
                mRightShuiyinImg = doWatermarkImg();
            } else {
                double fImgRatio = bitmap.getWidth() * 1.0 / bitmap.getHeight();

                mRightShuiyinImg = ImageUtil.getTransparentBitmap(ThumbnailUtils.extractThumbnail(bitmap, (int) (fImgRatio * MyConfig.getImgWatermarkHeight()), MyConfig.getImgWatermarkHeight()), MyConfig.getDefaultWatermarkAlpha(BlindImgMainActivity.this));
            }
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
            mRightShuiyinImg = ImageUtil.getTransparentBitmap(BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this)), MyConfig.getDefaultWatermarkAlpha(BlindImgMainActivity.this));
        } else if (MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_STICK) {
            mRightShuiyinImg = ImageUtil.getTransparentBitmap(CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this)), MyConfig.getDefaultWatermarkAlpha(BlindImgMainActivity.this));
        }

        Drawable watermarkDrawable;
        if (isGifWatermark()) {
            watermarkDrawable = getDrawableByPath(MyConfig.getDefaultWatermarkPath(this));
        } else {
            watermarkDrawable = DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg);
        }
        mWaterMarkImageView.setWaterMarkDrawable(watermarkDrawable);

    }

    /**
     * Callback from the text settings fragment: a non-null bitmap becomes the new text watermark
     * and sets MyConfig's kind to WORD. Refitting needs mFirstLoadedImg, so it is skipped until a
     * picture is loaded. A progress of 3 also closes the image popup when it is open.
     */
    @Override
    public void onClickPopupWindow(int progress, Bitmap bitmap) {
        // NO_CLICK_PROGRESS marks a callback that must leave the seek bar where it is.
        if (progress != WatermarkSettingFragment.NO_CLICK_PROGRESS) {
            verticalAlphaSeekBar.setProgress(progress);
        }
        if (bitmap != null) {
            MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_WORD);
            L.l("=====set type===word");
            mRightShuiyinImg = bitmap;
            showImgWatermark();
            if (mFirstLoadedImg != null) {
                mWaterMarkImageView.setCenterPoint(adjustWatermarkCenterPoint());
                mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg));
            }

            if (progress == 3) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }

    }

    /**
     * Re-encodes the GIF watermark frame by frame through the overlay's matrix into
     * temp_watermark.gif and returns that path, or null when the file does not load as a
     * GifDrawable. The frame delay is the average, e.g. 1000 ms over 10 frames gives 100 ms;
     * repeat 0 loops forever. A progress update titled with the 1-based picture number is posted
     * per frame.
     */
    @SuppressWarnings("deprecation")
    public String saveGifAllFrame(int id) {
        String tempGifPath = null;
        GifDrawable drawable = (GifDrawable) getDrawableByPath(MyConfig.getDefaultWatermarkPath(this));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(bos);
        encoder.setRepeat(0);
        if (drawable instanceof GifDrawable) {
            float fWatermarkScale = 1.0f;
            Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(fWatermarkScale);
            int numberOfFrames = drawable.getNumberOfFrames();
            if (numberOfFrames > 0) {
                encoder.setDelay(drawable.getDuration() / numberOfFrames);
            }
            for (int i = 0; i < numberOfFrames; i++) {
                Message message = new Message();
                message.what = PROGRESS_DIALOG_UPDATEVALUE;
                message.arg1 = i;
                message.arg2 = numberOfFrames;
                message.obj = getString(R.string.str_gif_processing, "" + (id + 1));
                mProgressHandler.sendMessage(message);

                Bitmap bitmap = drawable.seekToFrameAndGet(i);
                bitmap.setHasAlpha(true);
                Bitmap watermarkBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Black is declared the transparent colour for each frame, so black pixels of the
                // watermark come out see-through in the GIF.
                encoder.setTransparent(Color.BLACK);    //default background color->transparent
                encoder.addFrame(watermarkBitmap);
            }
            encoder.finish();
            tempGifPath = getTempWatermarkGifPath();
            File file = new File(tempGifPath);
            // Any earlier temp GIF is deleted first; each picture in a batch regenerates the file
            // under the same name.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempGifPath);
                bos.writeTo(fos);
                bos.flush();
                fos.flush();
                bos.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return tempGifPath;
    }

    private String getTempWatermarkGifPath() {
        return AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName) + File.separator + "temp_watermark.gif";
    }

    private void deleteTempWatermarkGif() {
        File file = new File(getTempWatermarkGifPath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Keeps just the latest text: an existing file is deleted and recreated before the append, so
     * errorlog.txt holds only the last error.
     */
    private void saveStringToFile(String logPath, String log) {
        try {
            File file = new File(logPath);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file.getAbsolutePath(), true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(log);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG to name, creating the temp folder if needed, and returns name, or
     * an empty string on any failure. Toasts appear only when showToast is true, except the
     * folder-creation failure, which toasts in every case. The folder created is the temp folder,
     * whatever directory name points into.
     */
    public String saveTempBitmap(Bitmap watermarkBitmap, String name, boolean showToast) {
        File file = new File(name);

        File dir = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName));
        if (dir != null) {
            if (!dir.exists() && !dir.mkdirs()) {
                Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
                return "";
            }

        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            if (showToast) {
                Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return "";
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);

        } catch (FileNotFoundException e1) {
            if (showToast) {
                Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            }
            e1.printStackTrace();
            return "";
        }

        // PNG is lossless, so the quality value 100 is ignored by the compressor.
        watermarkBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        try {
            stream.flush();
            if (showToast) {
                Toast.makeText(this, getString(R.string.img_already_saved, name), Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            if (showToast) {
                Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            }

            return "";
        }

        try {
            stream.close();
        } catch (IOException e) {
            return "";
        }

        return name;
    }
}
