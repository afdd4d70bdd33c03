/*
 * Shows a settings screen that lists watermark fonts, lets the user download, select or deselect
 * each one, imports a font file opened from another app, and handles logout. onCreate copies a
 * file delivered by an ACTION_VIEW intent into the font directory, fills the list from the shared
 * GetFontTTFSingleInstance list, binds to DownloadService and registers a receiver for its
 * broadcasts; onDestroy undoes both. A download started from a row marks that FontInfo as
 * downloading, and the receiver later sets or clears the flag by file name and redraws the list.
 * Logout runs on a worker thread that posts messages to mHandler, which shows the wait dialog,
 * reports the result and updates views on the main thread.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.adapter.MyAbstractAdapter;
import com.syvolin.moutianshuiyinwang.camera.view.AppQuitDialog;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.data.GetFontTTFSingleInstance;
import com.syvolin.moutianshuiyinwang.data.MTTTFUtils;
import com.syvolin.moutianshuiyinwang.download.DownloadService;
import com.syvolin.moutianshuiyinwang.download.DownloaderServiceConnection;
import com.syvolin.moutianshuiyinwang.template.view.TemplateTextView;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.moutianshuiyinwang.utils.MyUriUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FontManagerActivity extends Activity {
    private ListView mFontTypefaceListView;
    private LinearLayout userLoginLayout;
    private Button exitLoginButton;
    private Button backButton;
    private TextView fontGuideTextView;
    private TextView savePathTextView;
    /**
     * After onCreate this holds the very list object returned by the singleton and handed to the
     * adapter, so download flags changed through it show up in the rows without copying.
     */
    private ArrayList<GetFontTTFSingleInstance.FontInfo> fontList = new ArrayList<>();
    private FontTypeFaceAdapter fontAdapter;
    private DownloaderServiceConnection mConnection;

    private TextView versionNameTextView;
    private Button userButton;
    private Button secretButton;
    private Button userDelButton;
    /**
     * startLogoutThread sends these in the order BEGIN, then SUCCESS or FAIL, then END; the
     * handler's queue keeps that order, so the wait dialog appears before the result toast and is
     * dismissed last.
     */
    private static final int BEGIN_LOGINOUT = 1;
    private static final int END_LOGINOUT = 2;
    private static final int SUCCESS_LOGOUT = 3;
    private static final int FAIL_LOGOUT = 4;

    RefreshHandler mRefreshHandler;
    /**
     * Holds the activity weakly so a delayed message cannot keep a closed screen alive; created in
     * onCreate, so its messages run on the main thread.
     */
    private static class RefreshHandler extends Handler {
        WeakReference<FontManagerActivity> mActivity;

        private RefreshHandler(FontManagerActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Calls init on the shared font source before reading its list; this happens even if
            // the activity has already been released.
            GetFontTTFSingleInstance.instance().init();
            // The screen may be gone by now (closed or turned); then there is no list to update.
            FontManagerActivity activity = mActivity.get();
            if (activity != null) {
                activity.fontAdapter.setData(GetFontTTFSingleInstance.instance().getFontArrayList());
                activity.fontAdapter.notifyDataSetChanged();
            }
            // Drops any other pending refresh with the same code, so several queued refreshes
            // collapse into this one.
            removeMessages(msg.what);
        }
    }

    /**
     * Built in a field initializer while the activity is constructed on the main thread, so these
     * branches may touch views while the logout thread may not.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == BEGIN_LOGINOUT) {
                // A second tap's wait dialog replaces the first, which goes first.
                if (mdialog != null) {
                    mdialog.dismiss();
                }
                createDialog();
                mdialog.show();
            } else if (msg.what == END_LOGINOUT) {
                // BEGIN from the same thread is always handled before END, so mdialog has been
                // created by the time this runs.
                mdialog.dismiss();
            } else if (msg.what == SUCCESS_LOGOUT) {
                // Only local user records are cleared and the logout button hidden; the login
                // layout itself stays visible.
                clearUserInfo();
                exitLoginButton.setVisibility(View.INVISIBLE);
                Toast.makeText(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, "退出登录成功!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == FAIL_LOGOUT) {
                Toast.makeText(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, "退出登录失败!", Toast.LENGTH_LONG).show();
            }
        }
    };
    private DialogPlus mdialog;

    /**
     * Runs the network logout off the main thread; each tap starts a new thread, and the BEGIN
     * branch replaces any wait dialog still showing.
     */
    public void startLogoutThread() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
                boolean success = LoginUserManager.loginOut(LoginUserManager.getLogingUser().getWebToken(), LoginUserManager.getLogingUser()
                        .getUsername());
                if (success) {
                    mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
                } else {
                    mHandler.sendEmptyMessage(FAIL_LOGOUT);
                }
                mHandler.sendEmptyMessage(END_LOGINOUT);
            }
        }).start();
    }

    private void clearUserInfo() {
        WeixinUser.Instance().clear(this);
        SYWUser.Instance().clear(this);
    }

    /**
     * Builds a fresh centered wait dialog on each call and keeps it in mdialog so the END message
     * can dismiss it.
     */
    private void createDialog() {
        mdialog = DialogPlus.newDialog(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this)
                .setContentHolder(new ViewHolder(R.layout.logout_wait_layout)).setGravity(Gravity.CENTER).create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.github.barteksc.pdfviewer.textpdf.L.title_white(this);
        Intent t = getIntent();
        String action = t.getAction();
        // Import path: the target keeps the source's file name inside the font directory, e.g.
        // a.ttf in a download folder becomes the font directory plus separator plus a.ttf. An
        // existing target is left untouched and only logged; a missing source does nothing.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = t.getData();
            String path = MyUriUtils.getPathBellowKITKAT_FromUri(this, uri, t);
            Log.d("fontmgr", "ttf path is:" + path);
            File tmp = new File(path);
            String savePath = AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName) + File.separator + tmp.getName();
            File savefile = new File(savePath);
            if (savefile.exists()) {
                Log.d("fontmgr", "ERROR: ttf File already exists!");
            } else if (tmp.exists()) {
                Log.d("fontmgr", "ttf File name is:" + tmp.getName());
                int ret = MTTTFUtils.copyFile(path, AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName) + File.separator + tmp.getName());
                // A return of -1 marks a failed copy; otherwise the toast confirms and a list
                // refresh is scheduled 1500 ms later.
                if (ret == -1) {
                    Log.d("fontmgr", "ERROR: copy ttf File failed");
                } else {
                    Toast.makeText(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, "字体文件导入成功!", Toast.LENGTH_SHORT)
                            .show();
                    // The refresh handler is created only on a successful import, so on a normal
                    // open no refresh is ever posted.
                    mRefreshHandler = new RefreshHandler(this);
                    mRefreshHandler.sendEmptyMessageDelayed(0, 1500);
                }
            }
        }
        setContentView(R.layout.activity_main_font);
        mFontTypefaceListView = (ListView) findViewById(R.id.font_typeface_setting);
        userLoginLayout = (LinearLayout) findViewById(R.id.user_login_layout);
        userDelButton = (Button) findViewById(R.id.del_user);
        userButton = (Button) findViewById(R.id.user_privacy);
        secretButton = (Button) findViewById(R.id.user_secret);
        savePathTextView = (TextView) findViewById(R.id.save_path_setting);
        versionNameTextView = (TextView) findViewById(R.id.version_name_setting);
        savePathTextView.setText(getResources().getString(R.string.save_path) + AllConstanceData.getNamePath("水印王"));
        backButton = (Button) findViewById(R.id.back_font);
        exitLoginButton = (Button) findViewById(R.id.exit_login_setting);
        fontGuideTextView = (TextView) findViewById(R.id.font_guide);
        fontList = GetFontTTFSingleInstance.instance().getFontArrayList();
        fontAdapter = new FontTypeFaceAdapter(this, fontList, R.layout.font_horizontal_list_item);
        mFontTypefaceListView.setAdapter(fontAdapter);
        fontGuideTextView.setText(getResources().getString(R.string.font_guide) + AllConstanceData.getNamePath(AllConstanceData.FontTypeFacePathName));

        // Rows start downloads through this connection, so it must exist before the adapter's
        // buttons can be clicked.
        mConnection = DownloaderServiceConnection.instance(this);
        bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(DownloadService.DOCIN_ACTION_DOWN);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(downloadReceiver, iFilter);

        mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row only shows the font's path; using or downloading is done by the
                // row's button.
                Toast.makeText(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, fontList.get(position).getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button and the hardware back key both finish with RESULT_OK and an
                // empty intent.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        exitLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogoutThread();
            }
        });

        userDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyDialog();
            }
        });

        // Visibility is decided once at creation; INVISIBLE keeps the layout's space rather than
        // collapsing it.
        if (LoginUserManager.isLogin()) {
            userLoginLayout.setVisibility(View.VISIBLE);
        } else {
            userLoginLayout.setVisibility(View.INVISIBLE);
        }

        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, UserProtocolActivity.class);
                startActivity(intent);
            }
        });

        secretButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(com.syvolin.moutianshuiyinwang.activity.FontManagerActivity.this, AboutPrivacyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * With size 1, nextInt(1) always returns 0, so content[0] is shown. Any earlier dialog is
     * dismissed and dropped first, so only one is ever on screen.
     */
    protected void showMyDialog() {

        int size = 1;
        String content[] = new String[]{"警告：注销账号将彻底清除此账号的一切信息，请谨慎决定！"};
        Random random = new Random();
        int pos = random.nextInt(size);
        if(dialog!=null){
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        int quitWay = pos % 2;
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title));
        builder.setMessage(content[pos]);
        // Confirming only shows a contact toast; no account data is changed here.
        builder.setBackButton("确定注销", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(FontManagerActivity.this, "请联系管理员QQ123456789注销!", Toast.LENGTH_SHORT).show();
            }
        });

        // Clears the field after dismissing so the next showMyDialog call starts with no stale
        // dialog.
        builder.setConfirmButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (FontManagerActivity.this.dialog != null && FontManagerActivity.this.dialog.isShowing()) {
                    FontManagerActivity.this.dialog.dismiss();
                    FontManagerActivity.this.dialog = null;
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }


    private Dialog dialog = null;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles back like the back button, returning true so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //广播接受者，接收服务发出的通知并更新主界面的数据
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 解析Extra数据
            String name = intent.getStringExtra("name");
            // A missing tag gives -1, which matches neither branch, so only an empty toast is
            // shown.
            int tag = intent.getIntExtra("tag", -1);
            String str = "";
            //广播的类型
            if (tag == DownloadService.BEGIN_DOWNLOAD) {
                checkInstallList(name, true);
                str = getResources().getString(R.string.begin_download) + name;
            } else if (tag == DownloadService.END_DOWNLOAD) {
                checkInstallList(name, false);
                str = getResources().getString(R.string.success_download) + name;
                // Passes fontList again because it is the list whose flags checkInstallList just
                // changed.
                fontAdapter.setData(fontList);
                fontAdapter.notifyDataSetChanged();
            }

            // 弹出Toast
            Toast.makeText(FontManagerActivity.this, str, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Every entry whose downloadFileName matches, ignoring case, is updated, not only the first.
     */
    private void checkInstallList(String downloadfileName, boolean downloading) {

        for (int i = 0; i < fontList.size(); i++) {
            // 找到对应的字体，更新其下载状态
            if (downloadfileName.equalsIgnoreCase(fontList.get(i).downloadFileName)) {
                fontList.get(i).isDownloading = downloading;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the bind and registration made in onCreate before the activity is torn down.
        unbindService(mConnection);
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

     class FontTypeFaceAdapter extends MyAbstractAdapter<GetFontTTFSingleInstance.FontInfo> {
        /**
         * Only the getter and setter below touch this list; convert does not read it.
         */
        protected ArrayList<GetFontTTFSingleInstance.FontInfo> mSelectedImage =
                new ArrayList<GetFontTTFSingleInstance.FontInfo>();

        public FontTypeFaceAdapter(Context context, List<GetFontTTFSingleInstance.FontInfo> mDatas, int itemLayoutId) {
            super(context, mDatas, itemLayoutId);
        }

        public ArrayList<GetFontTTFSingleInstance.FontInfo> getSelectArrayList() {
            return mSelectedImage;
        }

        public void setSelectArrayList(ArrayList<GetFontTTFSingleInstance.FontInfo> selectids) {
            mSelectedImage = selectids;
        }

        @Override
        public void convert(com.syvolin.moutianshuiyinwang.ui.view.ViewHolder helper, final GetFontTTFSingleInstance.FontInfo item, final int position) {
            // Button label by state: bundled font (url null) shows unuse or using; a remote font
            // shows downloading and is disabled while in progress, unuse or using once the file
            // exists locally, otherwise download.
            TemplateTextView tx = (TemplateTextView) helper.getView(R.id.font_name);
            final Button down = (Button) helper.getView(R.id.download_ttf);

            // Re-enables first because row views are reused and a previous row may have been
            // disabled while downloading.
            down.setEnabled(true);
            if (item.url == null) {     // sdk中的字体文件
                down.setText(getResources().getString(R.string.unuse));
                if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
                    down.setText(getResources().getString(R.string.using));
                }
            } else {    // 从网络上下载的字体文件
                if (item.isDownloading) {
                    down.setText(getResources().getString(R.string.downloading));
                    down.setEnabled(false);
                } else {
                    if (MTTTFUtils.checkTTFExistInLocal(item)) {
                        down.setText(getResources().getString(R.string.unuse));
                        if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
                            down.setText(getResources().getString(R.string.using));
                        }
                    } else {
                        down.setText(getResources().getString(R.string.download));
                    }
                }
            }
            // Previews the name in its own font only when the file exists locally; otherwise the
            // default normal typeface is used.
            if (MTTTFUtils.checkTTFExistInLocal(item) == true) {
                tx.setMyTypeface(item.getFontAbsolutePath());
            } else {
                tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
            tx.setText(item.showName);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // 如果字体没有在下载并且本地不存在，
                    if (!item.isDownloading && !(MTTTFUtils.checkTTFExistInLocal(item))) {
                        // 开始下载该字体
                        mConnection.beingDownload(item.url, item.dir, item.downloadFileName);
                        down.setText(getResources().getString(R.string.downloading));
                        // Setting the flag at once makes a repeated tap before the service's begin
                        // broadcast fall into the toggle branch instead of starting a second
                        // download.
                        item.isDownloading = true;
                        down.setEnabled(false);
                    } else {
                        if (MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item)) {
                            MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, "/Default");
                            down.setText(getResources().getString(R.string.unuse));
                        } else {
                            MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, item.getFontAbsolutePath());
                            down.setText(getResources().getString(R.string.using));
                        }
                    }
                    // Redraws every row so a font that was previously in use loses its using label
                    // when another is chosen.
                    FontTypeFaceAdapter.this.notifyDataSetChanged();

                }
            });

            down.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so a normal click does not also fire.
                    Toast.makeText(mContext, item.getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }
}
