package com.syvolin.moutianshuiyinwang;

import com.syvolin.stubserver.StubServer;

/**
 * Starts the server stand-in once per test JVM on a free port of 127.0.0.1 and points the app's
 * settings at it. The app's URLs are built when MyConstance loads, so this runs before any test
 * touches it; later sandboxes find the properties already set and reuse the same server.
 */
public final class TestServer {
    public static final String USER = "demo";
    public static final String PASSWORD = "demo123";
    public static final String AGENT_TAG = "A1001";
    /** What allowing storage grants on this Android (15): the legacy storage permissions never are. */
    public static final String[] STORAGE = {android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};

    private TestServer() {
    }

    public static synchronized String ensure() {
        String host = System.getProperty("syw.http.host");
        if (host == null) {
            try {
                StubServer server = StubServer.start(0);
                host = "http://127.0.0.1:" + server.port();
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(server.port()));
                System.setProperty("syw.weixin.api", host);
                System.setProperty("syw.http.host", host);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Logs in through the app's own login screen, as a user would, and waits for the answer. */
    public static void login(String user, String password) {
        ensure();
        android.app.Activity login = org.robolectric.Robolectric.buildActivity(
                com.syvolin.moutianshuiyinwang.activity.LoginUserActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.login_username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 50 && !login.isFinishing(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                    .idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
