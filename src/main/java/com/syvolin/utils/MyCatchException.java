/*
 * A FragmentActivity that doubles as a Thread.UncaughtExceptionHandler: onCreate only defers to
 * the superclass, and uncaughtException writes the throwable's string form to the info log and
 * returns.
 */
package com.syvolin.utils;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class MyCatchException extends FragmentActivity implements Thread.UncaughtExceptionHandler{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.i("\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d"+"mmm=====", "uncaughtException" + "   " + throwable);
    }
}
