/*
 * Keeps one process-wide connection that stores the DownloadService handed to it on binding and
 * forwards download requests to it. Until onServiceConnected has run, and after
 * onServiceDisconnected, download requests do nothing.
 */
package com.syvolin.moutianshuiyinwang.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to DownloadService that the font rows download through.
 */
public class DownloaderServiceConnection implements ServiceConnection {
    private static DownloaderServiceConnection sInstance;
    private DownloadService mService;

    private DownloaderServiceConnection() {
    }

    public static synchronized DownloaderServiceConnection instance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloaderServiceConnection();
        }
        return sInstance;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a DownloadBinder is taken; any other binder leaves the stored service unchanged.
        if (service instanceof DownloadService.DownloadBinder) {
            mService = ((DownloadService.DownloadBinder) service).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    public void beingDownload(String url, String dir, String fileName) {
        // With no connected service the request is dropped, not queued.
        if (mService != null) {
            mService.download(url, dir, fileName);
        }
    }
}
