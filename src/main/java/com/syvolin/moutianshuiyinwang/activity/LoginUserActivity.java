/*
 * Reads a user name and password, checks that neither is empty, then runs LoginUserManager.login
 * on a worker thread and gets its JSON result back on the main thread as a LOGIN_END message to
 * mHandler. A null result shows a failure toast and leaves the screen open for another try. Any
 * other result clears a kept WeChat user, stores the raw JSON, copies its fields into the SYWUser
 * singleton and closes the screen. Between the tap and the answer the progress bar shows and the
 * login button is disabled, so a second login cannot start.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONObject;

/**
 * Logs in a system account (user name and password) and keeps it for the next start.
 */
public class LoginUserActivity extends Activity {

    /**
     * Message.what value for a finished login; mHandler ignores messages with any other value.
     */
    private static final int LOGIN_END = 1;

    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private ProgressBar loadingProgressBar;

    /**
     * Created while the activity is being constructed, so handleMessage runs on the main thread,
     * where the views may be touched; the worker thread only sends to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOGIN_END) {
                // The UI is restored before onLogin, so the button is enabled again whether
                // onLogin returns early on failure or finishes the screen.
                loadingProgressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                // msg.obj is whatever LoginUserManager.login returned; null stands for a failed
                // login.
                onLogin((JSONObject) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user);
        userNameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_button);
        loadingProgressBar = (ProgressBar) findViewById(R.id.login_progress);

        findViewById(R.id.login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the name is trimmed, so spaces in the password count; a name made only of spaces
        // becomes empty and is rejected here.
        final String username = userNameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.account_login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingProgressBar.setVisibility(View.VISIBLE);
        // The disabled button is the guard against a second tap starting another login thread
        // while one is running.
        loginButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The login call stays off the main thread; its result, null included, travels to
                // the handler as msg.obj.
                mHandler.sendMessage(mHandler.obtainMessage(LOGIN_END, LoginUserManager.login(username, password)));
            }
        }).start();
    }

    /** Keeps the user record as the server gave it; this is what the next start reads back. */
    private void onLogin(JSONObject data) {
        if (data == null) {
            Toast.makeText(this, R.string.account_login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // a kept WeChat user would be restored before this account at the next start
        WeixinUser.Instance().clear(this);
        // The whole JSON object is stored, so fields not copied into SYWUser below are kept as
        // well.
        MyPreferenceUtil.setSYWUserLocal(this, data.toString());
        SYWUser user = SYWUser.Instance();
        // optString gives "" and optInt gives 0 for a missing key, so an absent field overwrites
        // the singleton's old value rather than leaving it.
        user.setUserName(data.optString("username"));
        user.setWebToken(data.optString("web_token"));
        user.setRules(data.optString("rules"));
        user.setGroupId(data.optInt("group_id"));
        user.setFromTime(data.optInt("from_time"));
        user.setEndTime(data.optInt("end_time"));
        user.setMtId(data.optString("mt_id"));
        user.setAgentTag(data.optString("agent_tag"));
        Toast.makeText(this, R.string.account_login_success, Toast.LENGTH_SHORT).show();
        // The screen closes only on success; after a failure it stays open.
        finish();
    }
}
