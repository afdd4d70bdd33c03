// Stand-in for the AndPermission 1.0 library (com.yanzhenjie.permission): the calls this app makes,
// over Android's own checkSelfPermission, requestPermissions and
// shouldShowRequestPermissionRationale; the real one is not available here.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One permission request, built by AndPermission.with(activity).
 */
public class Request implements Rationale {
    private Activity mActivity;
    private int mRequestCode;
    private RationaleListener mRationaleListener;
    private String[] mPermissions = {};
    private String[] mDeniedPermissions = {};

    Request(Activity activity) {
        this.mActivity = activity;
    }

    public Request requestCode(int requestCode) {
        this.mRequestCode = requestCode;
        return this;
    }

    public Request rationale(RationaleListener listener) {
        this.mRationaleListener = listener;
        return this;
    }

    public Request permission(String... permissions) {
        this.mPermissions = permissions;
        return this;
    }

    /**
     * With everything granted, the activity's onRequestPermissionsResult gets a granted answer at
     * once. Otherwise the missing permissions are requested from the system; when the system
     * would have them explained first and a rationale listener is set, the listener is asked and
     * resume() sends the request.
     */
    public void send() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            int[] results = new int[mPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            mActivity.onRequestPermissionsResult(mRequestCode, mPermissions, results);
            return;
        }
        mDeniedPermissions = denied.toArray(new String[0]);
        if (mRationaleListener != null
                && AndPermission.getShouldShowRationalePermissions(mActivity, mDeniedPermissions)) {
            mRationaleListener.showRequestPermissionRationale(mRequestCode, this);
        } else {
            resume();
        }
    }

    @Override
    public void resume() {
        mActivity.requestPermissions(mDeniedPermissions, mRequestCode);
    }
}
