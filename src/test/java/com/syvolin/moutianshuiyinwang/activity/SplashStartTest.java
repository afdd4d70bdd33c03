/*
 * Drives the start screen through its consent dialog under Robolectric. Each test builds
 * SplashActivity and idles the main looper for two seconds of virtual time, so that delayed work
 * has run. It then reads the first-use preference and the next started activity to learn what the
 * screen did. Accepting stores "false" and opens MainTabActivity, refusing finishes with nothing
 * stored or started, and an already stored "false" skips the dialog.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.TestServer;
import com.syvolin.moutianshuiyinwang.ui.view.ShowMainPager;
import com.syvolin.utils.MyPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: consent dialog, then the main screen on its home tab; refusal closes the app. */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity being built.
        TestServer.ensure();
    }

    @Test
    public void consentIsStoredAndMainScreenOpensOnHomeTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog shown during setup is fetched back as the latest dialog ShadowDialog
        // recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Null before any answer, so a later "false" can only have come from the click.
        assertNull(MyPreferenceUtil.getFirstUse(splash));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of virtual time let any delayed start posted by the click run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("false", MyPreferenceUtil.getFirstUse(splash));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash produced is reused, so the main screen starts as the app itself
        // would start it.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        ShowMainPager pager = main.findViewById(R.id.main_view_page);
        // Page 0 of the pager is the home tab.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void refusalClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(splash.isFinishing());
        assertNull(MyPreferenceUtil.getFirstUse(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void storedConsentGoesOnToMainScreenByItself() {
        // A bare Activity serves only as a Context, to write the preference before the splash
        // exists.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        MyPreferenceUtil.setFirstUse(any, "false");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No click is made, so any start seen afterwards came from the splash on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNull(ShadowDialog.getLatestDialog()); // no consent asked again
        assertNotNull(next);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
    }
}
