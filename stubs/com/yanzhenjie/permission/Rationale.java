// Stand-in for the AndPermission 1.0 library (com.yanzhenjie.permission): the calls this app makes,
// over Android's own permission calls; the real one is not available here.
package com.yanzhenjie.permission;

/**
 * A request waiting for its explanation to be accepted.
 */
public interface Rationale {
    /**
     * Sends the request to the system.
     */
    void resume();
}
