/*
 * An Activity subclass with no members of its own.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
