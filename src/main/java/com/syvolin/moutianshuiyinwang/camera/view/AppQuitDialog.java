package com.syvolin.moutianshuiyinwang.camera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.R;

/**
 * A plain dialog with a title, a message, a back button and a confirm button. A button shows only
 * when its text was set. Pressing one calls its listener with the dialog and
 * DialogInterface.BUTTON_NEGATIVE (back) or BUTTON_POSITIVE (confirm); the dialog does not close
 * by itself, the listener dismisses it.
 */
public class AppQuitDialog extends Dialog {

    public AppQuitDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String backButtonText;
        private String confirmButtonText;
        private DialogInterface.OnClickListener backButtonClickListener;
        private DialogInterface.OnClickListener confirmButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
            this.backButtonText = text;
            this.backButtonClickListener = listener;
            return this;
        }

        public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
            this.confirmButtonText = text;
            this.confirmButtonClickListener = listener;
            return this;
        }

        /**
         * The dialog that asks before leaving or going on; the same dialog as create().
         */
        public Dialog createQuitDialog() {
            return create();
        }

        public Dialog create() {
            final AppQuitDialog dialog = new AppQuitDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_app_quit);
            ((TextView) dialog.findViewById(R.id.app_quit_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.app_quit_message)).setText(message);
            setButton(dialog, (Button) dialog.findViewById(R.id.app_quit_back), backButtonText,
                    backButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            setButton(dialog, (Button) dialog.findViewById(R.id.app_quit_confirm), confirmButtonText,
                    confirmButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }

        private void setButton(final Dialog dialog, Button button, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
