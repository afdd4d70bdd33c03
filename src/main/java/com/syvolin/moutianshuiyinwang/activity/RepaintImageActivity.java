/*
 * Lets the user choose a picture, mark areas on a PaintMatMaskDrawView, run the view's repair step
 * and save the result. A chosen picture comes back from SelectOriginalPicturesActivity through
 * onActivityResult as a file path, which is decoded into the view's background. Saving calls
 * pressSaveMat on a worker thread, which posts Begin and then Success or Error to a Handler. The
 * Handler shows the waiting dialog and the toasts on the UI thread. Saves are free while a stored
 * trial count stays under the limit and then must pass adjustUserRules, and a seek bar sets the
 * pen size.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.camera.view.AppQuitDialog;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetImageFolderSingleInstance;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.PermissionUtils;
import com.syvolin.utils.SecurityUtil;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;

public class RepaintImageActivity extends Activity {


    /**
     * Message codes passed from the save thread to the handler; they only need to differ from one
     * another.
     */
    private int Begin = 0;
    private int Success = 1;
    private int Error = 2;

    private Button mPressDealButton;
    private Button mBackButton;
    private Button mSaveButton;
    private Button mSelectPictureButton;
    private Button mPensizeButton;
    private SeekBar mPensizeSeekBar;


    /**
     * Request code for the picture picker; onActivityResult reacts only to this code.
     */
    private int LOAD_FROM_GALLERY = 11;
    private int RESULT_CAMERA_IMAGE = 101;


    /**
     * Holds whichever AppQuitDialog is showing; both dialog builders store into it, and their
     * buttons dismiss through this field and then set it to null.
     */
    private Dialog dialog = null;

    private PaintMatMaskDrawView mPaintMatMaskDrawView;
    /**
     * Begin creates it and Success or Error dismisses it. One thread sends Begin before its result
     * and the handler takes messages in order, so the dialog exists by the time a result arrives.
     */
    private Dialog waitingProgresDialog;

    /**
     * Warning dialog with a single back button; onCreate calls it during the first few launches.
     */
    protected void showDialog() {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warm_title));
        builder.setMessage(getResources().getString(R.string.warm_message));

        builder.setBackButton(getResources().getString(R.string.warm_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RepaintImageActivity.this.dialog.dismiss();
                        RepaintImageActivity.this.dialog = null;
                    }
                });


        dialog = builder.createQuitDialog();

        dialog.show();
    }

    /**
     * Rating prompt with two buttons: one goes to the store page, and the other only closes the
     * dialog.
     */
    protected void showCommentDialog() {
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.comment_title));
        builder.setMessage(getResources().getString(R.string.comment_message));

        //add comment button  and quit button


        builder.setBackButton(getResources().getString(R.string.comment_sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so it is recorded even
                        // when no market app can handle the link.
                        MyConfig.setRepaintComment(RepaintImageActivity.this, 1);
                        RepaintImageActivity.this.dialog.dismiss();
                        RepaintImageActivity.this.dialog = null;

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvolin.moutianshuiyinwang"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(RepaintImageActivity.this.getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


        builder.setConfirmButton(getResources().getString(R.string.comment_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RepaintImageActivity.this.dialog.dismiss();
                        RepaintImageActivity.this.dialog = null;
                    }
                });

        dialog = builder.createQuitDialog();

        dialog.show();
    }


    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch dialogs and toasts.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Begin) {
                // A second save's dialog replaces the first, which goes first.
                if (waitingProgresDialog != null) {
                    waitingProgresDialog.dismiss();
                }
                waitingProgresDialog = WaitingProgressDialog.createWaitingProgressDialog(RepaintImageActivity.this, "正在保存，请稍等!");
                waitingProgresDialog.show();
            } else if (msg.what == Success) {
                // On success the image folder singleton is reinitialised, so later folder lists
                // include the saved file.
                waitingProgresDialog.dismiss();
                Toast.makeText(RepaintImageActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                //刷新图片库文件
                GetImageFolderSingleInstance.Instance(RepaintImageActivity.this).flashInit();

            } else if (msg.what == Error) {
                waitingProgresDialog.dismiss();
                Toast.makeText(RepaintImageActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Keeps saving off the UI thread; the boolean from pressSaveMat picks Success or Error, and
     * Begin is sent first so the wait dialog is up before either arrives.
     */
    private void saveBitmap(final String dirpath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(Begin);
                if (mPaintMatMaskDrawView.pressSaveMat(dirpath)) {
                    handler.sendEmptyMessage(Success);
                } else {
                    handler.sendEmptyMessage(Error);
                }
            }
        }).start();
    }


    /**
     * Applies the pen size on every progress change and again on release, so the view follows the
     * slider while it is dragged.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        int current = 0;

        @Override

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            current = progress;
            mPaintMatMaskDrawView.setPenSize(current);
        }

        @Override

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override

        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the final value is shown as a toast and applied once more.
            Toast.makeText(getApplicationContext(), current + "", Toast.LENGTH_SHORT).show();
            mPaintMatMaskDrawView.setPenSize(current);
        }

    };


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Width and height are read here rather than in onCreate because the view has been laid
        // out once the window has focus. This runs on every focus change, whether focus is gained
        // or lost.
        mPaintMatMaskDrawView.setViewWidthHeight(mPaintMatMaskDrawView.getWidth(), mPaintMatMaskDrawView.getHeight());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        L.title_white(this);
        //设置布局
        setContentView(R.layout.inpaint_main_activity);

        //init
        mPaintMatMaskDrawView = (PaintMatMaskDrawView) findViewById(R.id.paintMat);
        mPressDealButton = (Button) findViewById(R.id.sure);
        mBackButton = (Button) findViewById(R.id.back_inpaint);
        mSaveButton = (Button) findViewById(R.id.save_inpaint);
        mSelectPictureButton = (Button) findViewById(R.id.select_picture_inpaint);
        mPensizeSeekBar = (SeekBar) findViewById(R.id.pensize_seekbar);
        // The listener is attached before setProgress, so that call can pass the view's own pen
        // size straight back into setPenSize.
        mPensizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        mPensizeButton = (Button) findViewById(R.id.penSize);
        mPensizeSeekBar.setProgress(mPaintMatMaskDrawView.getPenSize());

        //add listener

        mPensizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button shows or hides the seek bar, switching between VISIBLE and
                // INVISIBLE.
                if (mPensizeSeekBar.getVisibility() == View.INVISIBLE) {
                    mPensizeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    mPensizeSeekBar.setVisibility(View.INVISIBLE);
                }
            }
        });


        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepaintImageActivity.this.finish();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trial saves are counted until the stored count reaches
                // MyConfig.MAX_SAVE_VIDEO_COUNT; after that a save needs login, VIP and the
                // watermark rule.
                if (MyConfig.getRepaintPictureSaveCount(RepaintImageActivity.this) < MyConfig.MAX_SAVE_VIDEO_COUNT) {
                    // The toast counts from one, so a stored count of 0 shows as the first trial.
                    int mSaveVideo = MyConfig.getRepaintPictureSaveCount(RepaintImageActivity.this) + 1;
                    Toast.makeText(RepaintImageActivity.this, "您有3次去图片水印机会，这是第" + mSaveVideo + "次试用", Toast.LENGTH_SHORT).show();
                    saveBitmap(AllConstanceData.getNamePath(AllConstanceData.PicturePathName));
                    // The count goes up as soon as the save thread is started, whether or not the
                    // save later succeeds.
                    MyConfig.setRepaintPictureSaveCount(RepaintImageActivity.this, MyConfig.getRepaintPictureSaveCount(RepaintImageActivity.this) + 1);
                } else {

                    // Once the trials are used up, nothing is saved unless all three checks in
                    // adjustUserRules pass.
                    if (adjustUserRules()) {
                        //保存图片
                        saveBitmap(AllConstanceData.getNamePath(AllConstanceData.PicturePathName));
                    }


                }

            }

        });

        mPressDealButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The repair step runs directly in the click handler on the UI thread, unlike
                // saving.
                mPaintMatMaskDrawView.pressDealMat();
            }
        });

        mSelectPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when haveWriteRead returns true; the extra tells the
                // picker which screen asked.
                if (PermissionUtils.haveWriteRead(RepaintImageActivity.this, RepaintImageActivity.this, 0, false)) {
                    Intent intent = new Intent(RepaintImageActivity.this, SelectOriginalPicturesActivity.class);
                    intent.putExtra("activity_tag", "repaint_activity");
                    startActivityForResult(intent, LOAD_FROM_GALLERY);
                }

            }
        });

        int openCount = MyConfig.getInpaintOpenTime(this);
        // The dialog appears while the stored count is at most 3, and each showing adds one.
        // Starting from a stored 0, it appears on four launches (0, 1, 2, 3) and stops once the
        // count reaches 4.
        if (openCount <= 3) {
            openCount++;
            MyConfig.setInpaintOpenTime(this, openCount);
            showDialog();
        }


    }

    /**
     * 调整用户权限
     */
    private boolean adjustUserRules() {
        // Checks run in order: login, then VIP, then the rule string decrypted with the user's web
        // token. The first failure shows its toast and returns false, so getLogingUser is only
        // reached for a logged-in user.
        if (!LoginUserManager.isLogin()) {
            Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!LoginUserManager.isVIP()) {
            Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
            return false;
        }

        //判断是否有VIP去水印的权限
        if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(LoginUserManager.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken()))) {
            Toast.makeText(this, R.string.need_to_vip_rules, Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker reports success with RESULT_FIRST_USER, not RESULT_OK; any other code or a
        // missing intent leaves the current image alone.
        if (data != null && requestCode == LOAD_FROM_GALLERY && resultCode == RESULT_FIRST_USER) {

            String path = data.getStringExtra("image_path");

            // A result without an image_path extra leaves the current background unchanged.
            if (path != null) {

                // decodeFile returns null for a file it cannot decode, and that value is passed on
                // as is; a decoded image is scaled and centred.
                mPaintMatMaskDrawView.setBackgroundBitmap(BitmapFactory.decodeFile(path), AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);

            }

        }

    }


    /**
     * Implemented in native code, not in Java; both arguments are passed as long values.
     */
    public native void FindFeatures(long matAddrAlpha, long matAddrInput);
}
