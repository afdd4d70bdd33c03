/*
 * Runs the startup sequence: onCreate loads OpenCV and goes to the consent step, which shows a
 * privacy dialog only while no consent value is stored. Accepting, or consent already stored,
 * leads to checkVersion, then InitData, then initUserLogin. initUserLogin restores either a saved
 * Weixin user, validated on a background thread, or a saved system account. Login results reach
 * mHandler as delayed messages. On the main thread, the handler finishes the user setup or shows
 * an error toast, sets up and logs the screen size, then opens MainTabActivity and closes this
 * screen.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.template.utils.ScreenUtils;
import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/*
    闪屏页面
 */
public class SplashActivity extends Activity {

    private RelativeLayout mRelativeLayout;
    private ImageView showCenterImageView;
    /**
     * Message codes for mHandler. Whichever branch a code takes, handling ends with the jump to
     * the main screen.
     */
    private static int UPDATE_SYW_USER = 2;
    private static int UPDATE_WEIXIN_USER = 3;
    private static int UPDATE_WEIXIN_USER_FAIL = 4;
    /**
     * Created on the main thread with no looper argument, so its messages run there. This lets the
     * login thread post results whose handling touches views and starts activities.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_WEIXIN_USER) {
                fillWeixinUserData();
            } else if (msg.what == UPDATE_SYW_USER) {

            } else if (msg.what == UPDATE_WEIXIN_USER_FAIL) {
                Toast.makeText(SplashActivity.this, "微信验证过期，请重新授权!", Toast.LENGTH_SHORT).show();
            }

            // Screen size setup runs for all three codes, right before leaving the splash.
            MyConfig.initScreenWidthHeight(SplashActivity.this, SplashActivity.this.getApplicationContext());

            L.l(ScreenUtils.getScreenSize(SplashActivity.this).toString());
            L.l(ScreenUtils.getScreenSizeFromDensity(SplashActivity.this).toString());
            L.l(ScreenUtils.getScreenSizeFromDm(SplashActivity.this).toString());

            goToMainActivity();
        }
    };

    /**
     * Reloads the stored Weixin JSON, copies the profile fields into the WeixinUser singleton,
     * then refreshes rules through LoginUserManager. Every key is required. The first missing key
     * throws, skips the remaining setters and the rules update, and shows the failure toast;
     * fields set before it stay set.
     */
    private void fillWeixinUserData() {
        String str = MyPreferenceUtil.getWeixinUserLocal(SplashActivity.this);
        try {
            JSONObject wxuser = new JSONObject(str);
            WeixinUser user = WeixinUser.Instance();
            user.setNickName(wxuser.getString("nickname"));
            user.setSex(wxuser.getString("sex"));
            user.setLanguage(wxuser.getString("language"));
            user.setCity(wxuser.getString("city"));
            user.setProvince(wxuser.getString("province"));
            user.setCountry(wxuser.getString("county"));
            user.setHeadimgurl(wxuser.getString("headimgurl"));
            user.setUnionid(wxuser.getString("unionid"));
            user.setWebToken(wxuser.getString("web_token"));
            user.setUserName(wxuser.getString("username"));
            user.setGroupId(wxuser.getInt("group_id"));
            user.setFromTime(wxuser.getInt("from_time"));
            user.setEndTime(wxuser.getInt("end_time"));
            user.setRules(wxuser.getString("rules"));
            LoginUserManager.updateUserRules(SplashActivity.this);
            Toast.makeText(SplashActivity.this, "微信默认登录成功.", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(SplashActivity.this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses one stored account, and a saved Weixin user wins over a system account. Only the
     * Weixin path leaves the main thread, to run LoginUserManager.isUserValid. The system path
     * parses on the main thread and then queues its message.
     */
    public void initUserLogin() {
        String strWx = MyPreferenceUtil.getWeixinUserLocal(SplashActivity.this);

        if (strWx != null) {

            try {
                JSONObject wxuser = new JSONObject(strWx);
                // Only the token fields are read here. The profile is read later by
                // fillWeixinUserData, once the token is found valid.
                final WeixinUser finalUser = WeixinUser.Instance();
                finalUser.setOpenId(wxuser.getString("openid"));
                finalUser.setAccess_token(wxuser.getString("access_token"));
                finalUser.setRefresh_token(wxuser.getString("refresh_token"));
                finalUser.setExpires_in(wxuser.getLong("expires_in"));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (LoginUserManager.isUserValid(finalUser)) {
                            // Both outcomes go back through mHandler after 300 ms, so the
                            // follow-up UI work happens on the main thread.
                            mHandler.sendEmptyMessageDelayed(UPDATE_WEIXIN_USER, 300);
                        } else {
                            mHandler.sendEmptyMessageDelayed(UPDATE_WEIXIN_USER_FAIL, 300);
                        }
                    }
                }).start();
            } catch (JSONException e) {
                Toast.makeText(SplashActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
            }

        } else {
            String strSyw = MyPreferenceUtil.getSYWUserLocal(SplashActivity.this);
            // When no system account is saved either, nothing is loaded, but the message below is
            // still sent so startup continues.
            if (strSyw != null) {
                try {
                    JSONObject wxuser = new JSONObject(strSyw);
                    SYWUser user = SYWUser.Instance();
                    // username and web_token are required, and a missing one throws and skips the
                    // rest. The later keys are optional and are checked with has first.
                    user.setUserName(wxuser.getString("username"));
                    user.setWebToken(wxuser.getString("web_token"));
                    if (wxuser.has("rules")) {
                        user.setRules(wxuser.getString("rules"));
                    }

                    if (wxuser.has("group_id")) {
                        user.setGroupId(wxuser.getInt("group_id"));
                    }

                    if (wxuser.has("from_time")) {
                        user.setFromTime(wxuser.getInt("from_time"));
                    }
                    if (wxuser.has("end_time")) {
                        user.setEndTime(wxuser.getInt("end_time"));
                    }

                    // Falls back to the app-wide MyConstance.MT_ID when the stored account has
                    // none.
                    if (wxuser.has("mt_id")) {
                        user.setMtId(wxuser.getString("mt_id"));
                    } else
                        user.setMtId(MyConstance.MT_ID);
                    if (wxuser.has("agent_tag")) {
                        user.setAgentTag(wxuser.getString("agent_tag"));
                    }


                    LoginUserManager.updateUserRules(SplashActivity.this);
                    Toast.makeText(SplashActivity.this, "系统账号登录成功.", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(SplashActivity.this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
                }
            }

            // Sent whether or not a system account was found or parsed, and keeps the splash on
            // screen for about one second before moving on.
            mHandler.sendEmptyMessageDelayed(UPDATE_SYW_USER, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.title_black(this);
        setContentView(R.layout.activity_splash);
        // initial the layout
        mRelativeLayout = (RelativeLayout) findViewById(R.id.splash_layout);
        showCenterImageView = (ImageView) findViewById(R.id.show_img);

        // initial opencv
        OpenCVLoader.initDebug();
        showProtocolAndUserSecret();
    }

    /**
     * Builds the consent text from six string resources, three of which become links, and shows it
     * in a dialog only on first use.
     */
    private void showProtocolAndUserSecret() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_user_protocol, null, false);

        TextView txtInfo = (TextView) view.findViewById(R.id.txt_info);
        txtInfo.setText(R.string.msg_privacy_protocol1);

        String strUmeng = getResources().getString(R.string.msg_privacy_protocol2);
        SpannableString umString1 = new SpannableString(strUmeng);
        // The link covers the whole segment. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after it
        // from joining the link. This link opens an external policy page in a browser.
        umString1.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  Uri uri = Uri.parse("https://www.umeng.com/page/policy");
                                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                  startActivity(intent);
                              }

                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  super.updateDrawState(ds);
                                  //设置文字颜色
                                  ds.setUnderlineText(false);
                                  ds.setColor(Color.BLUE);
                              }
                          }
                , 0, strUmeng.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtInfo.append(umString1);

        txtInfo.append(getResources().getString(R.string.msg_privacy_protocol3));

        strUmeng = getResources().getString(R.string.msg_privacy_protocol4);
        umString1 = new SpannableString(strUmeng);
        // Same link styling; this link opens UserProtocolActivity.
        umString1.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  Intent intent = new Intent();
                                  intent.setClass(SplashActivity.this, UserProtocolActivity.class);
                                  startActivity(intent);
                              }

                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  super.updateDrawState(ds);
                                  //设置文字颜色
                                  ds.setUnderlineText(false);
                                  ds.setColor(Color.BLUE);
                              }
                          }
                , 0, strUmeng.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtInfo.append(umString1);


        strUmeng = getResources().getString(R.string.msg_privacy_protocol5);
        umString1 = new SpannableString(strUmeng);
        // Same link styling; this link opens AboutPrivacyActivity.
        umString1.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(View widget) {
                                  Intent intent = new Intent();
                                  intent.setClass(SplashActivity.this, AboutPrivacyActivity.class);
                                  startActivity(intent);

                              }

                              @Override
                              public void updateDrawState(TextPaint ds) {
                                  super.updateDrawState(ds);
                                  //设置文字颜色
                                  ds.setUnderlineText(false);
                                  ds.setColor(Color.BLUE);
                              }
                          }
                , 0, strUmeng.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtInfo.append(umString1);

        txtInfo.append(getResources().getString(R.string.msg_privacy_protocol6));

        ////移动方法设置txtInfo
        txtInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog is built on every launch but only shown when no consent value is stored.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog consent = builder.setTitle(getResources().getString(R.string.privacy_title))
                .setView(view)
                .setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining closes the splash without logging in or opening the main
                        // screen.
                        finish();
                    }
                }).setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any non-empty stored value counts as consent in the check below, so the literal
                // "false" still means accepted.
                MyPreferenceUtil.setFirstUse(SplashActivity.this, "false");
                checkVersion();
            }
        }).create();

        // When consent is already stored, startup proceeds at once and the dialog is not shown.
        String firstUse = MyPreferenceUtil.getFirstUse(this);
        if (firstUse != null && !firstUse.isEmpty()) {
            checkVersion();
        } else {
            consent.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Compares the installed versionCode with the one saved in MyConfig. With 5 stored and 6
     * installed, it saves 6 and sets mode 1; the next launch sees 6, which is not greater than 6,
     * and uses mode 0. The login step follows either way. An exception from the package lookup is
     * only printed.
     */
    public void checkVersion() {
        try {
            int newVerCode = getVersionCode();
            int UpdateMode = 0;
            if (newVerCode > MyConfig.getNewVersionCode(SplashActivity.this)) {
                MyConfig.setNewVersion(SplashActivity.this, newVerCode);
                UpdateMode = 1;
                InitData(UpdateMode);
            } else
                InitData(UpdateMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mode is not read; the body only starts login restoration.
     */
    public void InitData(int Mode) {
        initUserLogin();
    }

    /**
     * Finishes the splash right after starting MainTabActivity, so Back from the main screen does
     * not return here. The transition override applies to that start.
     */
    private void goToMainActivity() {
        L.l("=====go to Main activity====");
        Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.splash_slide_in, R.anim.splash_slide_out);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 得到自身包的version code
     *
     * @return int versionCode
     */
    private int getVersionCode() throws Exception {
        // Flags 0 asks for no extra package data, since only versionCode is needed.
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        return info.versionCode;
    }

}
