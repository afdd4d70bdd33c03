// Stand-in for the AndPermission 1.0 library (com.yanzhenjie.permission): the calls this app makes,
// over Android's own permission calls; the real one is not available here.
package com.yanzhenjie.permission;

/**
 * Told by AndPermission.onRequestPermissionsResult whether the request was granted.
 */
public interface PermissionListener {
    void onSucceed(int requestCode);

    void onFailed(int requestCode);
}
