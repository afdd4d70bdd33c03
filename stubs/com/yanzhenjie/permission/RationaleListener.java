// Stand-in for the AndPermission 1.0 library (com.yanzhenjie.permission): the calls this app makes,
// over Android's own permission calls; the real one is not available here.
package com.yanzhenjie.permission;

/**
 * Asked to explain a request that the user refused before; rationale.resume() then sends it.
 */
public interface RationaleListener {
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
