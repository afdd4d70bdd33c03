package com.syvolin.moutianshuiyinwang.manager;

import android.app.Activity;

import com.syvolin.moutianshuiyinwang.ui.view.WatermarkSettingFragment;

/**
 * Shows the app's shared dialogs.
 */
public class MTDialogManager {

    private static MTDialogManager instance;

    public static synchronized MTDialogManager getInstance() {
        if (instance == null) {
            instance = new MTDialogManager();
        }
        return instance;
    }

    /**
     * Shows the text watermark settings over the activity; the listener hears the confirm.
     */
    public WatermarkSettingFragment showWatermarkSettingDialog(Activity activity,
                                                               WatermarkSettingFragment.MyPopupWindowListenerInterface listener) {
        WatermarkSettingFragment dialog = new WatermarkSettingFragment(activity, listener);
        dialog.show();
        return dialog;
    }
}
