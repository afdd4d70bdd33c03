/*
 * Displays a screen built solely from the activity_teach_use layout, with no state or input
 * handling.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;

import com.syvolin.moutianshuiyinwang.R;

public class TeachUseActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base Activity setup must run before the layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach_use);
    }
}
