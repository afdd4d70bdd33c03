/*
 * Drives the app as a user would and records what it shows. start either walks from the splash
 * screen through the main tabs, or, when start.screen is set, opens one named activity after a
 * silent first walk. Each screen reached goes through show, which lets the main looper run,
 * gathers the visible texts, draws the window and any open dialog into one bitmap, and writes it
 * as a numbered PNG. The static helpers follow, grantAsked, click and idle advance the Robolectric
 * main looper and can be called from elsewhere in the package.
 */
package com.syvolin.moutianshuiyinwang;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app from its launcher activity under Robolectric (or, given -Dstart.screen=Name,
 * that screen), with the server stand-in up. Writes a PNG of each screen it reaches into
 * target/screens and prints the screen's name and visible texts. Run by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Counter used in PNG names. It is incremented before each write, so the files sort in the
     * order the screens were reached: 01_, 02_, and so on.
     */
    private int shot;
    /**
     * While true, show only lets the looper run and writes no file or text; openScreen sets it for
     * the warm-up walk.
     */
    private boolean quiet;

    @Test
    public void start() throws Exception {
        // This must run before any app class builds its URLs from the properties.
        TestServer.ensure();
        // An empty property, the default, means the full walk from the launcher.
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty()) {
            fromLauncher();
        } else {
            openScreen(screen);
        }
    }

    private void fromLauncher() {
        Activity splash = Robolectric.buildActivity(
                com.syvolin.moutianshuiyinwang.activity.SplashActivity.class).setup().get();
        show(splash);
        // Accepts the first dialog the splash screen shows, if it is an AlertDialog; click leaves
        // any other dialog alone.
        click(DialogInterface.BUTTON_POSITIVE);
        idle(2000);
        // The splash screen starts the next screen itself, and follow builds that screen. If
        // nothing was started, the walk ends here.
        Activity main = follow(splash);
        if (main == null) return;
        show(main);
        // A dialog still showing on the main screen is accepted, any permission request it led to
        // is granted, and the screen is shot again.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            click(DialogInterface.BUTTON_POSITIVE);
            grantAsked(main);
            show(main);
        }
        // Visits the tabs in this order, ending on home. Each click is followed by an idle so the
        // tab's loading settles before its shot.
        for (int id : new int[]{R.id.tab_dojo, R.id.tab_me, R.id.tab_home}) {
            main.findViewById(id).performClick();
            idle(1500);
            show(main);
        }
    }

    private void openScreen(String name) throws Exception {
        // The app is started once first, as a user would have, so its folders exist.
        quiet = true;
        fromLauncher();
        quiet = false;
        // A bare name is taken as a class in the app's activity package; a name containing a dot
        // is used as a full class name.
        String cls = name.contains(".") ? name : "com.syvolin.moutianshuiyinwang.activity." + name;
        // The agent, money-detail and buy-VIP screens need a logged-in user, so the test account
        // logs in through the login screen first.
        if (name.startsWith("Agent") || name.startsWith("MoneyDetail") || name.equals("BuyVipActivity")) {
            TestServer.login(TestServer.USER, TestServer.PASSWORD);
        }
        Intent intent = new Intent();
        if (name.equals("AgentUserActivity")) {
            // The agent user screen reads its tag from this extra.
            intent.putExtra("self_agent_tag", TestServer.AGENT_TAG);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        idle(2000);
        show(a);
    }

    /** Builds the activity that the given one started last, if any. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // No intent, or an intent without an explicit component, gives null.
        if (next == null || next.getComponent() == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The intent is passed on so the new activity sees the extras its starter put in.
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Allows what the activity asked for, as a user tapping "allow" would. */
    static void grantAsked(Activity a) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) return;
        // Grants every permission in the request on the application shadow, then reports the
        // result to the activity. A new int array is all zeros, which equals
        // PackageManager.PERMISSION_GRANTED for each entry.
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle(1500);
    }

    static void click(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Handles both the AndroidX and the platform AlertDialog. Any other dialog, or none, is
        // left alone, but the looper still runs.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idle(500);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by the given time, running the posted work that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void show(Activity a) {
        // Lets pending layout and posted work run before the screen is read.
        idle(200);
        if (quiet) return;
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // The activity window is drawn first, and an open dialog is then painted over the same
        // bitmap.
        Bitmap bmp = draw(root, null);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            collect(dv, texts);
            bmp = draw(dv, bmp);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = a.getClass().getSimpleName();
        // For example, the third shot, taken of MainTabActivity, becomes 03_MainTabActivity.png.
        File f = new File(dir, String.format("%02d_%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("== screen " + name + " -> " + f.getPath());
        System.out.println(texts.toString().trim());
    }

    private static Bitmap draw(View v, Bitmap under) {
        // Without a bitmap beneath, the canvas is 720 by 1280, which matches the 360dp by 640dp
        // xhdpi config at twice density.
        int w = under != null ? under.getWidth() : 720, h = under != null ? under.getHeight() : 1280;
        // A view that was never laid out, or a dialog, is measured here. A dialog gets nine tenths
        // of the width (648 of 720) and at most the full height.
        if (v.getWidth() == 0 || under != null) {
            int ww = under != null ? w * 9 / 10 : w;
            v.measure(View.MeasureSpec.makeMeasureSpec(ww, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = under != null ? under : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (under == null) {
            c.drawColor(Color.WHITE);
        } else {
            // Over the screen, a dialog gets a half-transparent black wash and is then centred.
            // For example, a 648 by 400 dialog on 720 by 1280 is shifted by 36 and 440.
            c.drawColor(0x88000000);
            c.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
        }
        v.draw(c);
        return b;
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden or gone view skips its whole subtree, so only texts a user could see are
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each non-empty TextView gives one line, in depth-first order; buttons and edit fields
        // count, since they are TextView subclasses.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
