/*
 * Lets the user pick pictures from a grid of image files, narrow the grid to one folder through a
 * drop-down list, preview the selection, or shoot a new photo, and then passes the chosen paths on
 * according to the "activity_tag" extra. initView binds the views and reads that tag, and InitData
 * builds the grid adapter, the all-pictures entry of the folder list and the popup from the lists
 * the base InitData leaves behind. The adapter reports selection counts through onAdapterItemClick
 * and taps on the camera tile through onCameraEnter. onActivityResult takes the camera and preview
 * results. The tag decides where the confirm button sends the selection, which screen a new photo
 * opens, and whether a capture tile heads the grid.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.CommonAdapter;
import com.syvolin.moutianshuiyinwang.adapter.SelectOriginalPicturesAdapter;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.syvolin.moutianshuiyinwang.data.ImageFloder;
import com.syvolin.moutianshuiyinwang.ui.view.ListImageDirPopupWindow;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the folder-list listener (selected) and the adapter listener (counts and camera
 * tile), so each adapter created here is given this listener.
 */
public class SelectOriginalPicturesActivity extends CommonGridViewActivity  implements
        ListImageDirPopupWindow.OnImageDirSelected, CommonAdapter.AdapterItemListener {

    protected Button btnComfirm;
    protected RelativeLayout mBottomLy;
    protected Button btnReviewImages;
    /**
     * Request code for the camera intent, matched in onActivityResult, and kept distinct from
     * RESULT_PREVIEW so the two results are told apart.
     */
    protected int RESULT_CAMERA_IMAGE = 101;
    protected int RESULT_PREVIEW = 2;

    protected Button mBackButton;
    /**
     * Output path handed to the camera in onCameraEnter and read back in onActivityResult, so it
     * must hold its value across the camera round trip.
     */
    protected String m_strCameraImgPathName;
    /**
     * Null when the extra is absent; every comparison puts the literal first, so a null tag
     * matches no branch instead of throwing.
     */
    protected String from_activity_tag = null;
    /**
     * Created in InitData and null until then, which onClick checks before showing it.
     */
    protected ListImageDirPopupWindow mListImageDirPopupWindow;

    protected TextView btnChooseDir;
    protected RelativeLayout all_pics_layout;

    @Override
    public void initView() {
        L.title_white(this);
        setContentView(R.layout.activity_select_original_main);

        btnComfirm = ((Button) findViewById(R.id.picture_sure));
        mBackButton = ((Button) findViewById(R.id.back_multimg));
        mGridView = (GridView) findViewById(R.id.id_gridView);
        all_pics_layout = (RelativeLayout) findViewById(R.id.all_pics_layout);
        btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
        btnReviewImages = ((Button) findViewById(R.id.btn_review_images));
        mBottomLy = ((RelativeLayout) findViewById(R.id.id_bottom_ly));
        myBackgroundLayout = (RelativeLayout) findViewById(R.id.original_layout);

        mBackButton.setOnClickListener(this);
        btnReviewImages.setOnClickListener(this);
        btnComfirm.setOnClickListener(this);
        all_pics_layout.setOnClickListener(this);

        // Every later branch in onClick, InitData and onActivityResult compares against the tag
        // read here.
        Intent intent = getIntent();
        if(intent!=null){
            from_activity_tag =   intent.getStringExtra("activity_tag");
            L.l("=======from===tag:" + from_activity_tag);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.back_multimg){
            finish();
        }else if(v.getId()==R.id.picture_sure){

            // The result code is RESULT_FIRST_USER, not RESULT_OK, so the caller must check for
            // it. With nothing selected the picker stays open and shows a toast.
            if("repaint_activity".equalsIgnoreCase(from_activity_tag)) {
                // Only the first selected path is returned, even when several are selected.
                if (mAdapter.getSelectArrayList().size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("image_path", mAdapter.getSelectArrayList().get(0));
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                }else{
                    Toast.makeText(this,"选择为空",Toast.LENGTH_SHORT).show();
                }
            } else if ("img_activity".equalsIgnoreCase(from_activity_tag)) {
                // Unlike the repaint branch, this one sends the full selection list under
                // "All"/"AllSelected", has no empty check and does not call finish; with
                // FLAG_ACTIVITY_CLEAR_TOP an existing ImgMainActivity in the task is brought back
                // and the screens above it are closed.
                Intent intent = new Intent(SelectOriginalPicturesActivity.this, ImgMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//准备打开已存在的和它之上的Activity
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("AllSelected",mAdapter.getSelectArrayList());
                intent.putExtra("All",bundle);
                startActivity(intent);
            } else if ("blind_img_activity".equalsIgnoreCase(from_activity_tag)) {
                // Same hand-off as the img_activity branch, aimed at BlindImgMainActivity.
                Intent intent = new Intent(SelectOriginalPicturesActivity.this, BlindImgMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//准备打开已存在的和它之上的Activity
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("AllSelected",mAdapter.getSelectArrayList());
                intent.putExtra("All",bundle);
                startActivity(intent);
            } else if ("img_blind_get_activity".equalsIgnoreCase(from_activity_tag)) {
                // Answers with RESULT_OK, unlike the repaint branch, and again returns only the
                // first path; an empty list shows a toast and keeps the picker open.
                ArrayList<String> listPathNames = mAdapter.getSelectArrayList();
                if (listPathNames != null) {
                    if(listPathNames.size()>0) {
                        Intent intent = new Intent();
                        intent.putExtra("image_path", mAdapter.getSelectArrayList().get(0));
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        Toast.makeText(this,"没有数据",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }else if (v.getId() == R.id.btn_review_images) {
            // The preview gets the whole selection, and on RESULT_OK it returns the kept paths
            // under "All"/"Left_Select", which onActivityResult applies.
            Intent mIntent = new Intent(SelectOriginalPicturesActivity.this, MultiImagePreviewActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putStringArrayList("AllSelected",mAdapter.getSelectArrayList());
            mIntent.putExtra("All_Select", mBundle);
            startActivityForResult(mIntent, RESULT_PREVIEW);
        }else if (v.getId() == R.id.all_pics_layout) {
            // Dims the window to 0.3 alpha while the popup shows; the dismiss listener set in
            // InitData restores it to 1.0.
            if(mListImageDirPopupWindow!=null) {
                mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        }
    }

    @Override
    protected void InitData() {
        // The grid list and folder list used below are the ones the base InitData leaves in
        // mGridViewDataList and mImageFloders.
        super.InitData();
        // If loading had not finished when super.InitData ran, the screen goes on with what that
        // call produced, and a worker polls the flag once per second for up to 30 passes (about
        // 30 s). If the flag turns true within that time, the screen's data is built again on
        // the UI thread from the finished scan.
        if(!GetImageFolderSingleInstance.getFinishFlag()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean flagWait = GetImageFolderSingleInstance.getFinishFlag();
                    int timeNum = 0;
                    while (!flagWait && timeNum<30) {
                        SystemClock.sleep(1000);
                        flagWait = GetImageFolderSingleInstance.getFinishFlag();
                        timeNum++;
                    }
                    if(flagWait){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both lists are emptied so the rerun starts fresh instead of
                                // adding a second capture tile and all-pictures entry on top of
                                // the first pass.
                                mGridViewDataList.clear();
                                mImageFloders.clear();
                                InitData();
                            }
                        });
                    }
                }
            }).start();
        }
        // The capture tile is a placeholder File named "capture" at index 0, added only for these
        // two tags. Example: 5 scanned images with tag img_activity give 6 grid entries.
        if("img_activity".equalsIgnoreCase(from_activity_tag)){
            File descriptor = new File("capture");
            mGridViewDataList.add(0,descriptor);
        }else if("blind_img_activity".equalsIgnoreCase(from_activity_tag)){
            File descriptor = new File("capture");
            mGridViewDataList.add(0,descriptor);
        }
        // Each call makes a new adapter over the same list; a selection passed in by the caller
        // replaces its starting selection below.
        mAdapter = new SelectOriginalPicturesAdapter(this, mGridViewDataList,R.layout.grid_item);
        mAdapter.setAdapterItemListener(this);

        Intent intent = getIntent();
        if(intent!=null) {
            Bundle leftBundle = intent.getBundleExtra("IMG");
            if (leftBundle != null) {
                // Preselected paths come in the "IMG" bundle under "IMGLIST"; an empty list leaves
                // the adapter's own selection in place.
                if (leftBundle.getStringArrayList("IMGLIST").size() > 0) {
                    mAdapter.setSelectArrayList(leftBundle.getStringArrayList("IMGLIST"));
                }
            }
        }

        ImageFloder allImageFolder = new ImageFloder();
        allImageFolder.setName(getResources().getString(R.string.all_pictures));
        // The capture tile is no picture: it is not counted and gives no thumbnail.
        int capture = mGridViewDataList.size() > 0 && CommonAdapter.isCaptureItem(mGridViewDataList.get(0)) ? 1 : 0;
        // Example: 6 entries with the capture tile first give capture = 1, a count of 5 and the
        // thumbnail from index 1; an empty list without a tile gives count 0 and no thumbnail
        // path.
        allImageFolder.setCount(mGridViewDataList.size() - capture);
        if(mGridViewDataList.size()>capture){
            allImageFolder.setFirstImagePath(mGridViewDataList.get(capture).getAbsolutePath());
        }

        // Inserted at index 0 so the all-pictures entry heads the popup list; selected()
        // recognises it by this name.
        mImageFloders.add(0,allImageFolder);

        mGridView.setAdapter(mAdapter);

        // The popup spans the full width and 70% of the screen height, e.g. 1344 px on a 1920 px
        // screen; each InitData pass replaces the previous popup.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (MyConfig.getScreenHeight(this) * 0.7),
                mImageFloders,
                LayoutInflater.from(this).inflate(R.layout.list_dir, null));

        mListImageDirPopupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);
                    }
                });
        // 设置选择文件夹的回调
        mListImageDirPopupWindow.setOnImageDirSelected(this);

        // A preselection shows on the confirm button as the label plus the count in parentheses
        // and enables preview; with none, both keep their layout state.
        if(mAdapter.getSelectArrayList().size()>0){
            btnComfirm.setText(getResources().getString(R.string.done_name)
                    + "(" + mAdapter.getSelectArrayList().size() + ")");
            btnReviewImages.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAdapterItemClick(int showNum) {
        if (showNum > 0) {
            btnComfirm.setText(getResources().getString(R.string.done_name) + "(" + showNum + ")");
            btnReviewImages.setEnabled(true);
        } else {
            btnComfirm.setText(getResources().getString(R.string.done_name));
            btnReviewImages.setEnabled(false);
        }
    }

    @Override
    public void selected(ImageFloder imageFloder) {
        if(imageFloder.getName().equalsIgnoreCase(getResources().getString(R.string.all_pictures))){
            collectionsSort(mGridViewDataList);
            mAdapter = new SelectOriginalPicturesAdapter(this,
                    mGridViewDataList,R.layout.grid_item);
        }else{
            List<File> mGridImageDataList = getArrayListFromDirPath(imageFloder.getDir());
            collectionsSort(mGridImageDataList);
            mAdapter = new SelectOriginalPicturesAdapter(this,
                    mGridImageDataList,R.layout.grid_item);
        }

        mGridView.setAdapter(mAdapter);

        btnChooseDir.setText(imageFloder.getName());
        // Each new adapter needs the listener again, or selection counts stop reaching the
        // buttons.
        mAdapter.setAdapterItemListener(this);
        mListImageDirPopupWindow.dismiss();
    }

    @Override
    public void onCameraEnter() {
            // Nothing happens when PermissionUtils.haveCameraAudio returns false.
            if(PermissionUtils.haveCameraAudio(this,this,0,false)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The current time in milliseconds makes each shot a new file name in the temp
                // image folder.
                String imgName = System.currentTimeMillis()+"_img.jpg";
                m_strCameraImgPathName = AllConstanceData.getNamePath(AllConstanceData.ImageTempPathName)
                        + File.separator+ imgName;

                    // From Android 7.0 on a file:// URI cannot be handed to the camera app
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The empty file is created first because getImageContentUri inserts a
                        // media store row only for a file that exists; a failed createNewFile is
                        // only logged, and getImageContentUri then returns null.
                        File file = new File(m_strCameraImgPathName);
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageContentUri(this, file));

                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_strCameraImgPathName)));
                    }

                // The photo comes back to onActivityResult under RESULT_CAMERA_IMAGE.
                startActivityForResult(intent,RESULT_CAMERA_IMAGE);
            }
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                try {
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (IllegalArgumentException e) {
                    // Android 10+ media store refuses a _data path: hand the camera the file itself
                    return Uri.fromFile(imageFile);
                }
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_CAMERA_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Camera success: the shared folder data is told to reload, then the new path
                // joins the current selection.
                GetImageFolderSingleInstance.Instance(this).flashInit();
                mAdapter.getSelectArrayList().add(m_strCameraImgPathName);
                // ImgMainActivity is the default for a null or unknown tag. For every tag, this
                // path starts the next screen with the whole selection rather than setting a
                // result, even for the tags whose confirm button returns one.
                Intent intentImg = new Intent(this, ImgMainActivity.class);
                if("repaint_activity".equalsIgnoreCase(from_activity_tag)){
                    intentImg = new Intent(this, RepaintImageActivity.class);
                }else if ("img_activity".equalsIgnoreCase(from_activity_tag)) {
                    intentImg = new Intent(this, ImgMainActivity.class);
                } else if ("blind_img_activity".equalsIgnoreCase(from_activity_tag)) {
                    intentImg = new Intent(this, BlindImgMainActivity.class);
                } else if ("img_blind_get_activity".equalsIgnoreCase(from_activity_tag)) {
                    intentImg = new Intent(this, BlindGetActivity.class);
                }

                intentImg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//准备打开已存在的和它之上的Activity
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("AllSelected",mAdapter.getSelectArrayList());
                intentImg.putExtra("All",bundle);
                startActivity(intentImg);
            }
        } else if (requestCode == RESULT_PREVIEW) {
            // A cancelled preview, or one with no "All" bundle, leaves the selection unchanged.
            if (resultCode == RESULT_OK)
                if(data != null) {
                    Bundle resultBundle = data.getBundleExtra("All");
                    if (resultBundle != null) {
                        // The kept paths replace the selection, then the grid is redrawn and the
                        // buttons are updated through the same method the adapter calls.
                        mAdapter.setSelectArrayList(resultBundle.getStringArrayList("Left_Select"));
                        mAdapter.notifyDataSetChanged();
                        onAdapterItemClick(mAdapter.getSelectArrayList().size());
                    }
                }
        }
        // The base class sees every result after it is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
