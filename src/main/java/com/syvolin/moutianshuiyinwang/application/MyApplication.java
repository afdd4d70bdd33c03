package com.syvolin.moutianshuiyinwang.application;

import android.app.Application;

/**
 * The app's Application. getInstance() gives it to code without a Context (the path helpers of
 * both AllConstanceData classes).
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
