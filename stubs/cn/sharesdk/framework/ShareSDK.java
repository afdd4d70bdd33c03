/*
 * Stand-in for the ShareSDK library (cn.sharesdk.framework.ShareSDK): the real one is not
 * available here. Sharing goes through Android's own share chooser (see OnekeyShare), which needs
 * no set-up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /** Nothing to set up for the system share chooser. */
    public static void initSDK(Context context) {
    }
}
