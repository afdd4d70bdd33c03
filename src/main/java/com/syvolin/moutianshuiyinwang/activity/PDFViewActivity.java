/*
 * Shows a PDF (the sample asset or a document chosen with the system content picker) and lets the
 * user place one image watermark on a page, then write a watermarked copy. Edit mode draws the
 * current page as a thumbnail with a movable watermark view of the same size on top. The watermark
 * bitmap is rebuilt from the settings kept in MyConfig for the stored type (text, picture,
 * template, stick or video frame), and the alpha seek bar, the settings dialog and picker results
 * each replace it. The page choice (all, current page or a typed range) sets the one-based bounds
 * ADD_WATERMARK_FROM and ADD_WATERMARK_END. Saving runs on a worker thread that converts the
 * watermark view's box into PDF page units, writes the transformed watermark as a PNG and passes
 * both to PdfWatermarkUtil. Progress, success and failure come back to the UI thread as mHandler
 * messages, whose codes 1 to 3 and 200 to 201 are distinct.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.github.barteksc.pdfviewer.textpdf.PdfWatermarkUtil;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.camera.utils.FileOperateUtil;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.manager.MTDialogManager;
import com.syvolin.moutianshuiyinwang.template.CustomizeMainActivity;
import com.syvolin.moutianshuiyinwang.ui.view.ImgWaterMarkImageView;
import com.syvolin.moutianshuiyinwang.ui.view.VerticalSeekBar;
import com.syvolin.moutianshuiyinwang.ui.view.WatermarkSettingFragment;
import com.syvolin.moutianshuiyinwang.utils.DpiHelper;
import com.syvolin.moutianshuiyinwang.utils.DrawableBitmapUtils;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.MyUriUtils;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifWatermarkImageView;

/**
 * The activity is its own PDFView listener for page changes, load completion and page errors, and
 * its own callback target for the watermark settings popup, so all of these arrive on the methods
 * below.
 */
public class PDFViewActivity extends Activity implements OnPageChangeListener,
        OnLoadCompleteListener, WatermarkSettingFragment.MyPopupWindowListenerInterface,
        OnPageErrorListener {

    /**
     * Request code for the document picker. onActivityResult has no branch that names it: every OK
     * result that is neither LOAD_FROM_GALLERY nor LOAD_DEFINE_TEMPLATE is treated as a picked
     * document.
     */
    private static final int REQUEST_CODE = 42;
    /**
     * onRequestPermissionsResult reopens the picker only for results carrying this code.
     */
    public static final int PERMISSION_CODE = 42042;

    /**
     * The asset loaded when no uri is set. Edit mode compares pdfFileName with it,
     * case-insensitively, and refuses to edit the sample.
     */
    public static final String SAMPLE_FILE = "marking.pdf";
    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Request code passed to PermissionUtils.haveWriteRead when the pick button is tapped.
     */
    public static final int REQUEST_WRITE_READ = 10;

    private PDFView pdfView;
    /**
     * Updated by onPageChanged and passed as defaultPage to every load, so a newly loaded document
     * opens at the last page index that was shown.
     */
    private Integer pageNumber = 0;
    /**
     * For the sample this holds the asset name; for a picked document it holds the absolute path
     * from MyUriUtils. It serves as the title and as the input path for the save, and while it is
     * null both edit mode and saving refuse to start.
     */
    private String pdfFileName;
    private final int LOAD_FROM_GALLERY = 101;
    private final int LOAD_FROM_CAMERA = 102;
    public int LOAD_TEMPLATE = 3;
    public int LOAD_STICK = 4;
    public int LOAD_VIDEO_WATERMARK = 6;
    public int LOAD_DEFINE_TEMPLATE = 5;//自主制作的模板
    /**
     * Handler codes for watermark refreshes. The first rebuilds the bitmap and centres it; the
     * second only centres the one already set.
     */
    private int UPDATE_UI_DEFAULT = 200;
    private int UPDATE_UI_FROM_SELECT_PDF = 201;
    /**
     * Current watermark image, written by doWatermarkImg, the settings popup, the alpha slider and
     * the gallery result. Each writer turns it into a drawable for mWatermarkImageView.
     */
    private Bitmap mWatermarkBitmap;
    private boolean  mbNeedRotateWhenSave = false;
    private static final String TAG = "PDFViewActivity";

    /** 透明度SeekBar */
    private VerticalSeekBar verticalAlphaSeekBar;

    private ImageButton mEditModelImageButton;
    private ImageButton mSavePdfImageButton;
    private ImageButton mCancelImageButton;
    private RelativeLayout mEditBottomLayout;
    private RelativeLayout mPdfBeginLayout;
    private RelativeLayout mPreviewBottomLayout;
    private ImageView mPdfOnePageImageView;
    private GifWatermarkImageView mWatermarkImageView;
    private ProgressDialog progressDialog;

    /**
     * Watermark box in PDF page units, filled by dealWatermarkAndPDFPosition on the save thread
     * just before PdfWatermarkUtil reads them. m_nImgY ends up measured from the bottom edge of
     * the page.
     */
    private int m_nImgX;
    private int m_nImgY;
    private int nRotatedImgWidth;
    private int nRotatedImgHeight;

    private Button backButton;
    private Button pickFile;
    private ImageButton mWatermarkSettingButton;
    private RadioGroup mRadioGroupWatermark;
    private RadioButton mRadioButtonAll;
    private RadioButton mRadioButtonOnly;
    private RadioButton mRadioButtonRange;
    private TextView mWatermarkMethodTextView;
    private LinearLayout mRangeLayout;
    private EditText mRangeFrom;
    private EditText mRangeEnd;
    /**
     * Last document returned by the picker; null when the activity is created, so afterViews loads
     * the sample asset.
     */
    private Uri uri;
    private ProgressBar loading_function_progress;
    private Handler mHandler;
    /**
     * Latest slider value. It is written on every change and committed to MyConfig only when the
     * user lets go of the slider.
     */
    private int current = 0;
    /**
     * Path of the PNG written for the current save. PdfWatermarkUtil reads it as the watermark
     * image.
     */
    private String mWatermarkTempImgPath = "";//保存水印图片路径

    /** pdf添加水印起始页 */
    private int ADD_WATERMARK_FROM = -1;
    /** pdf添加水印结束页 */
    private int ADD_WATERMARK_END = -1;
    /** 水印大小 */
    public static float mWaterMarkFontSize = 55;
    /** 选择哪种方式的水印 */
    private int RADIO_SELECT_INDEX = 1;
    /**
     * Values for RADIO_SELECT_INDEX. It starts at ALL_SELECT, matching the first radio button
     * checked in afterViews.
     */
    private int ALL_SELECT = 1;
    /**
     * Compared only with RADIO_SELECT_INDEX, which onRadioButtonClicked sets.
     */
    private int ONLY_SELECT = 2;
    private int RANGE_SELECT = 3;

    /**
     * Sent from the save thread and handled on the UI thread by mHandler, which shows the dialog,
     * or hides it and reports the result.
     */
    private int PROGRESS_DIALOG_SHOW = 1;
    private int PROGRESS_DIALOG_SUCCESS_DISMISS = 2;
    private int PROGRESS_DIALOG_FAIL_DISMISS = 3;
    /** 水印字体与文件的比例尺，相对原图 */
    public static final float WATERMARK_FONT_SIZE_BASE = 55;
    /** 水印原图宽度 */
    public static final float WATERMARK_SRC_WIDTH_BASE = 800;

    //seekBar
    SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only the value is kept here. The bitmap is rebuilt once, in the vertical listener's
            // onStopTrackingTouch, not on every step of a drag.
            current = progress;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity at once and returns true, so the default back handling in super
        // never runs for this key.
        if ((keyCode == KeyEvent.KEYCODE_BACK )) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_white(this);
        setContentView(R.layout.activity_pdf_watermark);
        // Built in onCreate on the main thread, so handleMessage runs on the UI thread. The save
        // thread therefore changes dialogs and starts activities only by sending messages here.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if(msg.what == UPDATE_UI_DEFAULT){
                    // Full refresh: build the bitmap from the saved settings, make the view
                    // visible and editable, then size and centre it over the page image.
                    mWatermarkBitmap = doWatermarkImg();
                    showImgWatermark();
                    updateWatermarkInCenter();
                }else if (msg.what == UPDATE_UI_FROM_SELECT_PDF) {
                    // Centring only. The bitmap has already been set by onActivityResult for a
                    // gallery pick.
                    updateWatermarkInCenter();
                }else if (msg.what == PROGRESS_DIALOG_SHOW) {
                    // The dialog is created on first use and reused for later saves.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(PDFViewActivity.this);
                        progressDialog.setTitle(getString(R.string.str_processing));
                    }
                    progressDialog.show();
                }else if (msg.what == PROGRESS_DIALOG_SUCCESS_DISMISS) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On success the watermarked copy is announced and FinishedWatermarkActivity
                    // is opened on top. This activity stays in the back stack.
                    Toast.makeText(PDFViewActivity.this,"水印PDF成功!",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PDFViewActivity.this, FinishedWatermarkActivity.class);
                    startActivity(intent);
                }else if (msg.what == PROGRESS_DIALOG_FAIL_DISMISS) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(PDFViewActivity.this,"水印PDF失败!（可能写入权限有关）",Toast.LENGTH_SHORT).show();
                }
            }

        };
        // Runs after mHandler exists, because the listeners wired in afterViews send messages to
        // it.
        afterViews();
    }

    //更新水印图片位置，放在中心位置
    private void updateWatermarkInCenter() {
        //显示在pdf内容中间
        mWatermarkImageView.setFramePadding(0);
        // Copies the page image view's layout size so the watermark view covers exactly the page
        // thumbnail set up by the edit button.
        ViewGroup.LayoutParams layoutParams = mWatermarkImageView.getLayoutParams();
        layoutParams.height = mPdfOnePageImageView.getLayoutParams().height;
        layoutParams.width = mPdfOnePageImageView.getLayoutParams().width;
        mWatermarkImageView.setLayoutParams(layoutParams);
        // Centre of that box: a 600 x 800 page gives the point (300, 400), which setCenterPoint
        // places the watermark on.
        int centerX = layoutParams.width/2;
        int centerY = layoutParams.height/2;
        PointF pointF = new PointF();
        pointF.x = centerX;
        pointF.y = centerY;
        mWatermarkImageView.setCenterPoint(pointF);
        // Installs the current bitmap as the drawable that the view draws, moves and scales.
        mWatermarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(),mWatermarkBitmap));
        mWatermarkImageView.setEditable(true);
        mWatermarkImageView.invalidate();
    }

    /**
     * Picks the watermark source from the stored type. Text, picture, template and stick all end
     * in a bitmap; picture, template and stick fall back to the text bitmap when their image
     * cannot be loaded. A type matching no branch returns null, and so does the video branch when
     * reading the frame throws.
     */
    private Bitmap doWatermarkImg(){
        Bitmap bitmap=null;
        if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_WORD){
            // Text watermark drawn from the saved colour, background, shadow colour, text, alpha
            // and typeface at the screen's dpi.
            bitmap= ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this), MyConfig.getDefaultWatermarkBackgroundColor(this),new float[]{5,2,2,MyConfig.getDefaultWatermarkShadowColor(this) }, MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this),null,DpiHelper.getDpi(this));
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_PICTURE) {
            // Decodes the saved picture file; the result is null when the path cannot be read or
            // decoded.
            Bitmap Wm_Bitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
            if (Wm_Bitmap != null) {
                // Keeps the aspect ratio while fixing the height. For a 400 x 200 picture the
                // ratio is 2.0, so with a watermark height of 100 the thumbnail is 200 x 100 and
                // extractThumbnail crops no more than rounding.
                double fImgRatio = (double) Wm_Bitmap.getWidth() / Wm_Bitmap.getHeight();
                Wm_Bitmap = ThumbnailUtils.extractThumbnail(Wm_Bitmap, (int) (MyConfig.getImgWatermarkHeight() * fImgRatio), MyConfig.getImgWatermarkHeight());
                // Alpha is applied to a freshly scaled copy each time, so it never adds onto an
                // earlier alpha.
                Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));
                bitmap = Wm_Bitmap;
            }else{//如果加载图片水印错误，仍加水印
                bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this),
                        MyConfig.getDefaultWatermarkBackgroundColor(this),
                        new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)}, MyConfig.getDefaultWatermarkText(this),
                        MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this), null,
                        DpiHelper.getDpi(this));
            }
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this) == MyConfig.WATERMARK_TYPE_TEMPLATE) {
            // The template is a picture file at the stored path, made by CustomizeMainActivity.
            // Checking that it exists skips decoding a missing file and falls through to the text
            // fallback.
            String img_path = MyConfig.getDefaultWatermarkPath(this);
            //判断是否存在此图片
            if (new File(img_path).exists()) {
                // Unlike the picture type, the template is used at its decoded size, with no
                // thumbnail scaling.
                Bitmap Wm_Bitmap = BitmapFactory.decodeFile(img_path);
                Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));
                bitmap = Wm_Bitmap;
            }
            if (bitmap==null){//如果加载模板水印错误，仍加水印
             bitmap= ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this), MyConfig.getDefaultWatermarkBackgroundColor(this),new float[]{5,2,2,MyConfig.getDefaultWatermarkShadowColor(this) }, MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this),bitmap,DpiHelper.getDpi(this));
            }
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_STICK) {
            // The stick bitmap comes from CoverImageManager for the saved path, then is scaled and
            // faded like a picture watermark.
            Bitmap Wm_Bitmap = CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this));
            if (Wm_Bitmap != null) {
                double fImgRatio = (double) Wm_Bitmap.getWidth() / Wm_Bitmap.getHeight();
                Wm_Bitmap = ThumbnailUtils.extractThumbnail(Wm_Bitmap, (int) (MyConfig.getImgWatermarkHeight() * fImgRatio), MyConfig.getImgWatermarkHeight());
                Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));
                bitmap = Wm_Bitmap;
            }else{//如果加载动态贴纸水印错误，仍加水印
                bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this),
                        MyConfig.getDefaultWatermarkBackgroundColor(this),
                        new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)}, MyConfig.getDefaultWatermarkText(this),
                        MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this), null,
                        DpiHelper.getDpi(this));
            }
        }
        else if (MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_VIDEO) {
            // The stored path points to a video, and one frame of it becomes the watermark.
            String VideoPath = MyConfig.getDefaultWatermarkPath(this);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // An empty path skips setDataSource, which leaves the retriever without a source
                // before getFrameAtTime.
                if (!VideoPath.isEmpty())
                    mmr.setDataSource(VideoPath);    //setDataSource有可能出现异常
                // With no time argument, getFrameAtTime asks the retriever for a representative
                // frame of the video.
                bitmap = mmr.getFrameAtTime();
            } catch (Exception e){
                // Returns null here, and the finally block still releases the retriever.
                return bitmap;
            } finally {
                try {
                    // release declares IOException here, so it is caught separately instead of
                    // escaping the finally block.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // No frame was produced, so the text watermark is used instead.
                if (bitmap==null) {
                    bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this), MyConfig.getDefaultWatermarkBackgroundColor(this), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)}, MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this), bitmap, DpiHelper.getDpi(this));
                }
            }catch (Exception e){
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * A progress equal to NO_CLICK_PROGRESS means the alpha was not touched, so the seek bar keeps
     * its value. A non-null bitmap switches the saved type to text and replaces the current
     * watermark.
     */
    @Override
    public void onClickPopupWindow(int progress, Bitmap bitmap) {
        //更新水印图片的alpha
        if(progress!=WatermarkSettingFragment.NO_CLICK_PROGRESS){
            // Moves the slider only. The bitmap itself is replaced just below when the popup
            // supplies one.
            verticalAlphaSeekBar.setProgress(progress);
            }
        if(bitmap!=null)
        {
            // A bitmap from the settings popup is a text watermark. Storing the word type makes
            // later slider releases and taps on the watermark rebuild it, and reopen its settings,
            // as text.
            MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_WORD);
            mWatermarkBitmap = bitmap;
            //更新水印
            showImgWatermark();
            if (mWatermarkBitmap != null) {
                mWatermarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(getResources(),mWatermarkBitmap));
            }

        }
    }

    //显示水印
    private void showImgWatermark() {
        //必须展示出来，才能刷新，否则不行
        mWatermarkImageView.setVisibility(View.VISIBLE);
        // Editable lets the view accept the drag and scale gestures, and the tap that opens the
        // settings for the current type.
        mWatermarkImageView.setEditable(true);
        mWatermarkImageView.invalidate();
    }

    void pickFile() {

        // The picker opens only when PermissionUtils reports that access is in place. Otherwise
        // nothing is launched from this call.
        if(PermissionUtils.haveWriteRead(this,this,REQUEST_WRITE_READ,false))
            launchPicker();
    }

    void save_pdf_watermark(){
        // Nothing to watermark: no document has been loaded, or the last pick gave no readable
        // path.
        if (pdfFileName == null)
            return;
        // Without storage access the request is made and the save stops. The user has to press
        // save again once it is granted.
        if (!isGrantExternalRW(PDFViewActivity.this)) {
            return;
        }
        // Rendering and writing the PDF happen off the UI thread, and every UI change from here
        // goes through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
                // Must run before the PdfWatermarkUtil call, because it fills m_nImgX, m_nImgY,
                // the rotated size and mWatermarkTempImgPath that the call reads.
                dealWatermarkAndPDFPosition();
                // Writes a new file with a generated .pdf name into the app's named output folder,
                // leaving the source untouched. The page bounds are the one-based values chosen
                // through the radio buttons or the range fields.
                boolean ret = PdfWatermarkUtil.pdfAddWatermarkImageFile(pdfFileName, mWatermarkTempImgPath,AllConstanceData.getNamePath("水印王")+File.separator+FileOperateUtil.createFileNmae(".pdf"), m_nImgX, m_nImgY,nRotatedImgWidth,nRotatedImgHeight,ADD_WATERMARK_FROM,ADD_WATERMARK_END);
                if (ret){
                    mHandler.sendEmptyMessage(PROGRESS_DIALOG_SUCCESS_DISMISS);
                }else {
                    mHandler.sendEmptyMessage(PROGRESS_DIALOG_FAIL_DISMISS);
                }
            }
        }).start();
    }

    /**
     * 获取水印最终显示的位置
     *
     */
    private void dealWatermarkAndPDFPosition() {
        // The rectangle's right and bottom are taken as the page's width and height in PDF units.
        RectF rectF = PdfWatermarkUtil.getPDFPageSize(pdfFileName);
        if(rectF!=null) {
            float pdf_width = rectF.right;
            float pdf_height = rectF.bottom;
            L.l("==========pdf width:" + pdf_width + "=======pdf height:" + pdf_height);
            float width = pdfView.getWidth();
            L.l("===========width:" + width);
            float height = pdfView.getHeight();

            // The view's matrix is fetched here and applied below. The PNG written below
            // therefore holds the drawable already transformed by it, and its size is the
            // transformed bounds.
            Matrix matrix = mWatermarkImageView.getWaterMarkMatrix(1);

            // View pixels per PDF unit, based on the viewer's width. Dividing by it converts the
            // watermark box: with a 1080-pixel view and a 595-unit page, scV is about 1.815, so a
            // box starting at x = 363 maps to 200.
            float scV = width/pdf_width;
            L.l("===pdf scale:"+scV);
            L.l("=========================MinX:" + mWatermarkImageView.mViewMinX + "========MinY:" + mWatermarkImageView.mViewMinY);

            m_nImgX = (int) (mWatermarkImageView.mViewMinX / scV);
            m_nImgY = (int) (mWatermarkImageView.mViewMinY / scV);
            nRotatedImgWidth = (int) (mWatermarkImageView.mViewWidth / scV);
            nRotatedImgHeight = (int) (mWatermarkImageView.mViewHeight / scV);
            // PDF page coordinates start at the bottom-left corner, so the box's top is turned
            // into the distance of its bottom edge from the page bottom. With a page 842 high, a
            // top of 100 and a height of 50, this gives 842 - 150 = 692.
            m_nImgY = (int) (pdf_height - (m_nImgY + nRotatedImgHeight));

            L.l("==============m_X:" + m_nImgX + "=======m_y:" + m_nImgY + "====r width:" + nRotatedImgWidth + "====r height:" + nRotatedImgHeight + "=====view width:" + mWatermarkImageView.mViewWidth);

            Drawable drawable = mWatermarkImageView.getWaterMarkDrawable();
            Bitmap parentBitmap = DrawableBitmapUtils.drawableToBitmap(drawable);
            // Without a drawable there is no PNG to write, so the method returns with the
            // coordinates set but mWatermarkTempImgPath unchanged.
            if (parentBitmap == null)
                return;
            // Marks the bitmap as having alpha, so transparent pixels stay transparent in the PNG.
            parentBitmap.setHasAlpha(true);

            // filter = true smooths the rotated or scaled copy with bilinear filtering instead of
            // picking the nearest pixels.
            Bitmap bitmap = Bitmap.createBitmap(parentBitmap, 0, 0,parentBitmap.getWidth(),parentBitmap.getHeight(), matrix, true);

            // A fixed name in the temp image folder, so each save overwrites the PNG from the
            // previous one.
            String filePath = AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName) + File.separator + "tmp_watermark.png";
            L.l("========temp width:"+bitmap.getWidth()+"===height:"+bitmap.getHeight());
            mWatermarkTempImgPath = saveCurrentBitmap(bitmap, filePath, false);
        }
    }

    /**
     * 保存到SD卡中
     */
    public String saveCurrentBitmap(Bitmap bitmap, String path, boolean isTips) {
        // Returns path once the PNG is written and closed, and "" on any failure. Toasts appear
        // only when isTips is true, except for a directory failure, which always toasts (on the
        // UI thread, as the save calls this from its worker).
        File file = new File(path);

        // The folder checked and created is always the temp image folder, whatever directory the
        // path argument points into.
        File dir = new File(AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName));
        if (dir.exists() || dir.mkdirs()) {
            FileOutputStream os;
            try {
                try {
                    // deleteOnExit only schedules deletion for when the VM exits. An existing file
                    // is then overwritten, because createNewFile returns false for it and
                    // FileOutputStream truncates it.
                    if (file.exists()) {
                        file.deleteOnExit();
                    }
                    file.createNewFile();
                } catch (IOException e) {
                    if (isTips) {
                        Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                    return "";
                }
                os = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                if (isTips) {
                    Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
                }
                e.printStackTrace();
                return "";
            }
            // PNG is lossless, so the quality value of 100 is ignored by compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            try {
                os.flush();
                if (isTips) {
                    Toast.makeText(this, getString(R.string.img_already_saved, path), Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                if (isTips) {
                    Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
                }
                try {
                    os.close();
                } catch (IOException ignored) {
                }
                return "";
            }
            try {
                os.close();
                // The path is handed back only after the stream has closed without error, so the
                // caller gets a path only for a fully written PNG.
                return path;
            } catch (IOException e) {
                return "";
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PDFViewActivity.this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
                }
            });
            return "";
        }
    }

    public static boolean isGrantExternalRW(Activity activity) {
        // Before Android 6.0, storage permissions are granted at install time, and from Android 13
        // the write permission is never granted (the app's folders need none), so this returns
        // true without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request uses code 1, and onRequestPermissionsResult acts only on
                // PERMISSION_CODE, so granting here opens nothing by itself.
                activity.requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return false;
            }
        }
        return true;
    }

    //获取文件的绝对路径
    private String getPath(final Context context, final Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if(cursor == null)return null;
        String urlpath = null;
        if (cursor.moveToFirst()) {
            try{
                urlpath = cursor.getString(cursor.getColumnIndex("_data"));
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        cursor.close();
        return urlpath;
    }
    void launchPicker() {
        // GET_CONTENT limited to the PDF MIME type. The chosen document comes back through
        // onActivityResult with REQUEST_CODE and is loaded by displayFromUri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        try {
            // Throws ActivityNotFoundException when no installed app can handle the pick intent;
            // that case shows a toast instead.
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            //alert user that file manager not working
            Toast.makeText(this, "选取文件错误！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds every view, then wires the listeners, then loads the first document. The loading has
     * to follow the view setup because displayFromUri and displayFromAsset set pdfFileName, which
     * setTitle reads right after.
     */
    void afterViews() {
        pdfView = (PDFView) findViewById(R.id.pdfView);
        pickFile = (Button) findViewById(R.id.pickFile);
        backButton = (Button) findViewById(R.id.back_pdf);
        mPdfBeginLayout = (RelativeLayout) findViewById(R.id.pdf_begin_layout);
        mPdfOnePageImageView = (ImageView) findViewById(R.id.pdf_one_page);
        mEditModelImageButton = (ImageButton) findViewById(R.id.edit_model);
        mWatermarkImageView = (GifWatermarkImageView) findViewById(R.id.pdf_water_mark);

        verticalAlphaSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);

        mEditBottomLayout = (RelativeLayout) findViewById(R.id.bottom_edit_layout);
        mPreviewBottomLayout = (RelativeLayout) findViewById(R.id.bottom_preview_layout);
        mCancelImageButton = (ImageButton) findViewById(R.id.cancel_pdf_watearmark);
        mSavePdfImageButton = (ImageButton) findViewById(R.id.save_pdf_watearmark);
        mWatermarkSettingButton = (ImageButton) findViewById(R.id.select_pdf_watermark);

        mRadioGroupWatermark = (RadioGroup) findViewById(R.id.watermark_radioGroup);
        mRadioButtonAll = (RadioButton) findViewById(R.id.all);
        mRadioButtonOnly = (RadioButton) findViewById(R.id.only);
        mRadioButtonRange = (RadioButton) findViewById(R.id.range);
        mWatermarkMethodTextView = (TextView) findViewById(R.id.watermark_method_title);
        mRangeLayout = (LinearLayout) findViewById(R.id.range_layout);
        mRangeFrom = (EditText) findViewById(R.id.edit_from);
        mRangeEnd = (EditText) findViewById(R.id.edit_end);

        ((RadioButton)mRadioGroupWatermark.getChildAt(0)).setChecked(true);
        mRadioGroupWatermark.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        mCancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns from edit mode to preview by hiding the edit bar and the layer with the
                // page image and watermark.
                mEditBottomLayout.setVisibility(View.INVISIBLE);
                mPreviewBottomLayout.setVisibility(View.VISIBLE);
                mPdfBeginLayout.setVisibility(View.INVISIBLE);
            }
        });

        // The slider starts at the stored alpha, so it matches the bitmap that doWatermarkImg
        // builds.
        verticalAlphaSeekBar.setProgress(MyConfig.getDefaultWatermarkAlpha(PDFViewActivity.this));
        verticalAlphaSeekBar.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
        // The vertical seek bar reports touch start and end through its own listener, and the
        // release is where the chosen alpha takes effect.
        verticalAlphaSeekBar.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored before the rebuild because scrollMakeBitmapAlpha reads the alpha back
                // from MyConfig rather than from its argument.
                MyConfig.setDefaultWatermarkAlpha(PDFViewActivity.this, current);
                scrollMakeBitmapAlpha(current);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
        mWatermarkSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewActivity.this);
                // The chosen index maps to handleOptionItemSelected, where 0 is the text settings
                // dialog and 1 is the picture picker.
                builder.setItems(R.array.options_pdf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleOptionItemSelected(which);
                    }
                });
                builder.show();
                }
        });

        mEditModelImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The constant goes first in the comparison, so a null pdfFileName cannot throw
                // here and reaches the null check below.
                if(SAMPLE_FILE.equalsIgnoreCase(pdfFileName)){
                    Toast.makeText(PDFViewActivity.this,"范例PDF，请选择其他PDF!",Toast.LENGTH_SHORT).show();
                    return;
                }
                if(pdfFileName == null){
                    Toast.makeText(PDFViewActivity.this,"文件路径是空，请选择其他PDF",Toast.LENGTH_SHORT).show();
                    return;
                }
                mEditBottomLayout.setVisibility(View.VISIBLE);
                mPreviewBottomLayout.setVisibility(View.INVISIBLE);
                mPdfBeginLayout.setVisibility(View.VISIBLE);
                mWatermarkMethodTextView.setText("水印指定页(共"+pdfView.getPageCount()+"页):");
                // Range defaults cover the whole document: 1 to pageCount, or 0 to 0 for a
                // document with no pages.
                mRangeFrom.setText(pdfView.getPageCount()>=1?"1":"0");
                mRangeEnd.setText(""+pdfView.getPageCount());
                // getCurrentPage is zero-based, so the label shows it plus one: index 4 reads as
                // page 5.
                mRadioButtonOnly.setText("单此页(第"+(pdfView.getCurrentPage()+1)+"页）");
                // The page image view and the watermark view are both sized to this page size.
                // updateWatermarkInCenter later copies the same size from the page image view.
                SizeF sizeF = pdfView.getPageSize(pdfView.getCurrentPage());
                ViewGroup.LayoutParams layoutParams = mPdfOnePageImageView.getLayoutParams();

                layoutParams.height = (int) sizeF.getHeight();
                layoutParams.width = (int) sizeF.getWidth();
                L.l("==============height==:"+layoutParams.height+"===width:"+layoutParams.width);

                mPdfOnePageImageView.setLayoutParams(layoutParams);
                mWatermarkImageView.setLayoutParams(layoutParams);
                //延迟显示图片水印
                mHandler.sendEmptyMessageDelayed(UPDATE_UI_DEFAULT, 300);
                // The rendered page is scaled and cropped to exactly the size given to the image
                // view.
                mPdfOnePageImageView.setImageBitmap(ThumbnailUtils.extractThumbnail(pdfView.getCurrentPageBitmap(pdfView.getCurrentPage()),layoutParams.width,layoutParams.height));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWatermarkImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the watermark view's own touch
                // handling (dragging, scaling, taps) still runs.
                return false;
            }
        });

        mWatermarkImageView.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {
            @Override
            public void onTouchInTheWaterMark() {
                // A tap on the watermark reopens the editor for its stored type: the text dialog,
                // the picture picker or the template maker. The stick and video types have no
                // branch, so a tap on them does nothing.
                int waterMarkType=MyConfig.getDefaultWatermarkWatermarkType(PDFViewActivity.this);
                if(waterMarkType==MyConfig.WATERMARK_TYPE_WORD){
                    MTDialogManager.getInstance().showWatermarkSettingDialog(PDFViewActivity.this,PDFViewActivity.this);

                }else if(waterMarkType==MyConfig.WATERMARK_TYPE_PICTURE){
                    startSelectWatermarkPictureActivity();
                }
                else if(waterMarkType==MyConfig.WATERMARK_TYPE_TEMPLATE){
                    // The template maker reports back with LOAD_DEFINE_TEMPLATE, where the
                    // returned bitmap path becomes the new watermark.
                    startActivityForResult(new Intent(PDFViewActivity.this, CustomizeMainActivity.class),LOAD_DEFINE_TEMPLATE);
                }
            }

            @Override
            public void onWaterMarkViewTouchEvent(MotionEvent event) {

            }
        });
        mWatermarkImageView.setFramePadding(0);
        pdfView.setBackgroundColor(Color.LTGRAY);
        // On a fresh start uri is null, so the sample asset is shown and edit mode stays blocked
        // until a real PDF is picked.
        if (uri != null) {
            displayFromUri(uri);
        } else {
            displayFromAsset(SAMPLE_FILE);
        }
        setTitle(pdfFileName);


        mSavePdfImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A typed range is checked here, while the all and only choices use the bounds
                // already stored when their radio button was clicked.
                if(RADIO_SELECT_INDEX == RANGE_SELECT){
                    String str_from = mRangeFrom.getText().toString();
                    String str_end = mRangeEnd.getText().toString();
                    // The empty check has to come first: isNumeric returns true for an empty
                    // string, because its loop never runs.
                    if("".equalsIgnoreCase(str_from) || "".equalsIgnoreCase(str_end)){
                        Toast.makeText(PDFViewActivity.this,"数据空，请填写第几页到第几页！",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // isNumeric accepts digits only, so a minus sign, spaces or a decimal point
                    // reject the input before parseInt.
                    if (!isNumeric(str_from) || !isNumeric(str_end)){
                        Toast.makeText(PDFViewActivity.this,"结束页不是整数！",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int from_page = Integer.parseInt(str_from);
                    int end_page = Integer.parseInt(str_end);
                    // With 10 pages, an end page of up to 11 passes, matching the pageCount + 1
                    // that the all choice stores. A range of 3 to 2, or a start of 0, is rejected.
                    if(from_page >end_page || from_page < 1 || end_page>pdfView.getPageCount()+1){
                        Toast.makeText(PDFViewActivity.this,"数据越界或起始页大于结束页！",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ADD_WATERMARK_FROM = from_page;
                    ADD_WATERMARK_END = end_page;
                    save_pdf_watermark();
                }else if(RADIO_SELECT_INDEX == ALL_SELECT || RADIO_SELECT_INDEX == ONLY_SELECT){
                    save_pdf_watermark();
                }

            }
        });

        pickFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });
    }

    /**
     * Sets RADIO_SELECT_INDEX from the clicked button. The all and only choices fix the page
     * bounds at the moment of the click; the range choice leaves them to be read from the text
     * fields when saving.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.all:
                if (checked){
                    ADD_WATERMARK_FROM = 1;
                    // The "all" choice stores pageCount + 1 as the end, and the range check on save
                    // allows the same value.
                    ADD_WATERMARK_END = pdfView.getPageCount()+1;
                    mRangeLayout.setVisibility(View.INVISIBLE);
                    RADIO_SELECT_INDEX = ALL_SELECT;
                }
                    // 全部
                break;

            case R.id.only:
                if (checked){
                    // getCurrentPage is zero-based (the "only" label shows it +1), so both stored
                    // bounds are the same one-based page.
                    ADD_WATERMARK_FROM = pdfView.getCurrentPage()+1;
                    ADD_WATERMARK_END = pdfView.getCurrentPage()+1;
                    // The only bounds come from the page that is current when the button is
                    // clicked, not when saving.
                    mRangeLayout.setVisibility(View.INVISIBLE);
                    RADIO_SELECT_INDEX = ONLY_SELECT;
                }
                // 单此页
                break;

            case R.id.range:
                if (checked){
                    mRangeLayout.setVisibility(View.VISIBLE);
                    RADIO_SELECT_INDEX = RANGE_SELECT;
                }
                // 指定范围
                break;

            default:
                break;
        }
    }

    //判定是否全为数字
    public boolean isNumeric(String str){
        // Scans from the last character to the first and stops at the first non-digit: "12a" fails
        // at 'a', and "" passes.
        int i = str.length();
        while (--i >= 0){
            if (!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * 透明度滑动时对图片不断重新赋值，防止alpha效果的叠加
     * 一旦将alpha值赋给图片，则图片会叠加alpha的显示。
     */
    public void scrollMakeBitmapAlpha(int alpha){
        // Rebuilds the bitmap from its source at the stored alpha instead of fading the current
        // one again. A video type matches no branch, so the current bitmap is kept and only
        // reinstalled below.
        if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_WORD){
            mWatermarkBitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this), MyConfig.getDefaultWatermarkBackgroundColor(this), new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this)}, MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this), null,DpiHelper.getDpi(this));
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_PICTURE) {
            Bitmap Wm_Bitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
            // An unreadable picture file falls back to the full doWatermarkImg path, which for the
            // picture type ends in the text watermark.
            if (Wm_Bitmap == null) {
                // An unreadable picture gives the text watermark, as doWatermarkImg does.
                mWatermarkBitmap = doWatermarkImg();
            } else {
                double fImgRatio = (double) Wm_Bitmap.getWidth() / Wm_Bitmap.getHeight();
                Wm_Bitmap = ThumbnailUtils.extractThumbnail(Wm_Bitmap, (int) (MyConfig.getImgWatermarkHeight() * fImgRatio), MyConfig.getImgWatermarkHeight());
                Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));

                mWatermarkBitmap = Wm_Bitmap;
            }
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_TEMPLATE) {
            // Decoded at full size, like the template branch of doWatermarkImg.
            Bitmap Wm_Bitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));

            Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));

            mWatermarkBitmap = Wm_Bitmap;
        }else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_STICK) {
            Bitmap Wm_Bitmap = CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this));
            Wm_Bitmap = ImageUtil.getTransparentBitmap(Wm_Bitmap, MyConfig.getDefaultWatermarkAlpha(this));

            mWatermarkBitmap = Wm_Bitmap;
        }
        // Installing the new drawable replaces what the watermark view shows.
        Drawable drawable = DrawableBitmapUtils.bitmapToDrawable(getResources(), mWatermarkBitmap);
        mWatermarkImageView.setWaterMarkDrawable(drawable);
    }

    private void updateWatermarkView() {
        // Shows the view at once and centres it 500 ms later through UPDATE_UI_FROM_SELECT_PDF.
        // That message does not rebuild the bitmap, so the one just set by the caller is the one
        // kept.
        showImgWatermark();
        mHandler.sendEmptyMessageDelayed(UPDATE_UI_FROM_SELECT_PDF, 500);
    }
    private void handleOptionItemSelected(int option) {
        switch (option){
            case 0:
            {
                MTDialogManager.getInstance().showWatermarkSettingDialog(PDFViewActivity.this,PDFViewActivity.this);
                // The long-press tip is shown each time the dialog opens until the stored count
                // reaches Long_Pressed_Max. The count is saved in MyConfig, so it keeps its value
                // across launches.
                if(MyConfig.getLongPressedCount(this)<MyConfig.Long_Pressed_Max){
                    Toast.makeText(this,getResources().getString(R.string.long_press_select_pics), Toast.LENGTH_LONG).show();
                    //计数器每次+1，该值一直保存，直到达到Long_Pressed_Max次
                    MyConfig.setLongPressedCount(this,MyConfig.getLongPressedCount(this)+1);
                }
                break;
            }
            case 1:
            {
                // The "activity_tag" extra tells the picker that this screen asked, and the picked
                // path returns under LOAD_FROM_GALLERY.
                Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
                intent.putExtra("activity_tag","pdf");
                startActivityForResult(intent, LOAD_FROM_GALLERY);
                break;
            }

            default:
                break;
        }

    }

    /**
     * Same launch as option 1 of the settings menu, used when a picture watermark is tapped.
     */
    private void startSelectWatermarkPictureActivity() {
        Intent intent = new Intent(PDFViewActivity.this, SelectWatermarkPictureActivity.class);
        intent.putExtra("activity_tag","pdf");
        startActivityForResult(intent, LOAD_FROM_GALLERY);
    }
    private void displayFromAsset(String assetFileName) {
        // pdfFileName takes the argument, but the load below always opens SAMPLE_FILE.
        pdfFileName = assetFileName;

        pdfView.fromAsset(SAMPLE_FILE)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(1) // in dp
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    private void displayFromUri(Uri uri) {
        L.l("=============uri:"+uri);
        // Kept so that a non-PDF pick can put back the name of the document still on screen.
        String shownPdf = pdfFileName;
        // The absolute path is what PdfWatermarkUtil later opens, while the viewer itself loads
        // from the uri.
        pdfFileName = MyUriUtils.getSYWPath(this, uri);//获取文件绝对路径
        L.l("=======pdfFileName:"+pdfFileName);

        if(pdfFileName!=null){
            // The suffix test is case-sensitive and applies to the path string: "a.pdf" loads, but
            // "a.PDF" and "a.txt" are both refused.
            if(pdfFileName.endsWith("pdf")){
                pdfView.fromUri(uri)
                        .defaultPage(pageNumber)
                        .onPageChange(this)
                        .enableAnnotationRendering(true)
                        .onLoad(this)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .spacing(1) // in dp
                        .onPageError(this)
                        .load();
                // The page count is read right after load() is called. The whole-document bounds
                // are set only when it is above zero; otherwise the earlier bounds stay.
                if(pdfView.getPageCount() > 0){
                    ADD_WATERMARK_FROM = 1;
                    ADD_WATERMARK_END = pdfView.getPageCount()+1;
                }
            }else {
                // The PDF on show stays the one that is edited and saved.
                pdfFileName = shownPdf;
                Toast.makeText(this,"请选择PDF，此文件非PDF格式.",Toast.LENGTH_SHORT).show();
            }
        }else{
            // pdfFileName is now null, so edit mode and saving both refuse until another document
            // is picked.
            Toast.makeText(this,"此文件是空，可能已经被删除",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A template made in CustomizeMainActivity becomes the
        // watermark; every other OK result but LOAD_FROM_GALLERY is a picked document, whose data
        // URI is loaded.
        if (resultCode == RESULT_OK) {
            // The picture picker returns a bundle under "All_Shuiyin" whose "Shuiyin_Path" is
            // stored as the watermark path. The file is then decoded, scaled to the watermark
            // height and faded.
            if(requestCode ==  LOAD_FROM_GALLERY){
                Bundle bundle = data.getBundleExtra("All_Shuiyin");
                String picPath = bundle.getString("Shuiyin_Path");
                MyConfig.setDefaultWatermarkPath(PDFViewActivity.this,picPath);
                Bitmap Wm_Bitmap= BitmapFactory.decodeFile(picPath);
                if(Wm_Bitmap!=null) {
                    double fImgRatio = (double) Wm_Bitmap.getWidth() / Wm_Bitmap.getHeight();
                    Wm_Bitmap = ThumbnailUtils.extractThumbnail(Wm_Bitmap, (int)(MyConfig.getImgWatermarkHeight()*fImgRatio), MyConfig.getImgWatermarkHeight());
                    //文字水印和图片水印都添加透明度处理
                    Wm_Bitmap=ImageUtil.getTransparentBitmap(Wm_Bitmap,MyConfig.getDefaultWatermarkAlpha(this));
                    mWatermarkBitmap = Wm_Bitmap;
                }else{
                    //如果读取失败，则采用默认设置
                    mWatermarkBitmap= ImageUtil.createVideoBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(this), MyConfig.getDefaultWatermarkBackgroundColor(this),new float[]{5,2,2,MyConfig.getDefaultWatermarkShadowColor(this) }, MyConfig.getDefaultWatermarkText(this), MyConfig.getDefaultWatermarkAlpha(this), MyConfig.getDefaultTypeface(this),mWatermarkBitmap,mWaterMarkFontSize,true);
                }

                // The type is stored as picture even when decoding failed, so later rebuilds try
                // the same path again.
                MyConfig.setDefaultWatermarkWatermarkType(PDFViewActivity.this,MyConfig.WATERMARK_TYPE_PICTURE);
                updateWatermarkView();
            }else if(requestCode == LOAD_DEFINE_TEMPLATE){
                // Only the path and type are stored here. UPDATE_UI_DEFAULT then has
                // doWatermarkImg decode the template from that path and centre it.
                MyConfig.setDefaultWatermarkPath(PDFViewActivity.this,data.getStringExtra("bitmapPath"));
                MyConfig.setDefaultWatermarkWatermarkType(PDFViewActivity.this,MyConfig.WATERMARK_TYPE_TEMPLATE);
                mHandler.sendEmptyMessage(UPDATE_UI_DEFAULT);
            }else {
                // Kept in the field, so the uri refers to the document on show.
                uri=data.getData();
                displayFromUri(uri);
            }
        }
    }

    //获取文件的绝对路径
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    @Override
    public void onPageChanged(int page, int pageCount) {
        // The page index is kept so the next load opens at the same page. The title is one-based:
        // index 0 of 5 pages reads "name 1 / 5".
        pageNumber = page;
        setTitle(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
    }

    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Writes the document's metadata fields to the log, followed by its bookmark tree; nbPages
        // is not used.
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Log.e(TAG, "title = " + meta.getTitle());
        Log.e(TAG, "author = " + meta.getAuthor());
        Log.e(TAG, "subject = " + meta.getSubject());
        Log.e(TAG, "keywords = " + meta.getKeywords());
        Log.e(TAG, "creator = " + meta.getCreator());
        Log.e(TAG, "producer = " + meta.getProducer());
        Log.e(TAG, "creationDate = " + meta.getCreationDate());
        Log.e(TAG, "modDate = " + meta.getModDate());

        printBookmarksTree(pdfView.getTableOfContents(), "-");

    }

    /**
     * Depth-first walk of the bookmarks. The prefix gains one dash per level: top entries get "-",
     * their children "--", and so on.
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CODE) {
            // Opens the picker only when the first permission in the result was granted. Denial,
            // or an empty result from a cancelled request, does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPicker();
            }
        }
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Only logged. The viewer carries on with the pages it could render.
        Log.e(TAG, "Cannot load page " + page);
    }
}
