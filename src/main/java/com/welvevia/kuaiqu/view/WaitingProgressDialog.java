package com.welvevia.kuaiqu.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** A spinner with a message that the user cannot cancel; the caller dismisses it. */
public class WaitingProgressDialog {

    public static Dialog createWaitingProgressDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        return dialog;
    }
}
