/*
 * Lets the user type a short text, previews it as the text watermark, then renders it off-screen
 * to a bitmap and saves that as a PNG in the template folder. The saved file's path goes back to
 * the caller as the activity result. The preview view and the view used for saving get the same
 * font, colour and shadow, so what is saved matches what was shown.
 */
package com.syvolin.moutianshuiyinwang.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.template.view.TemplateTextView;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

import java.io.File;

/**
 * The user's own template: the typed text, drawn in the chosen watermark font and colour, saved
 * as a PNG with a transparent background in the template folder and returned as "bitmapPath"
 * with RESULT_OK. Each save replaces the previous one.
 */
public class CustomizeMainActivity extends Activity {

    /**
     * A fixed name, so every save writes over the same file.
     */
    private static final String CustomizeTemplateName = "customize_template.png";

    private EditText mTextEdit;
    private TemplateTextView mPreviewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_main);
        mTextEdit = (EditText) findViewById(R.id.customize_edit);
        mPreviewView = (TemplateTextView) findViewById(R.id.customize_preview);
        styleText(mPreviewView);
        ((Button) findViewById(R.id.customize_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button) findViewById(R.id.customize_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });
        // The preview follows each edit as typed, spaces included; only the saved text is trimmed.
        mTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPreviewView.setText(s.toString());
            }
        });
    }

    /**
     * The font, colour and shadow of the text watermark settings.
     */
    private void styleText(TemplateTextView textView) {
        textView.setMyTypeface(MyConfig.getDefautlFontPath(this));
        textView.setTextColor(MyConfig.getDefaultWatermarkColor(this));
        textView.setShadowLayer(5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(this));
    }

    private void saveTemplate() {
        // Trimmed first, so text made only of spaces counts as empty and nothing is saved.
        String text = mTextEdit.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.customize_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Drawn by a view of its own at the text's own size, so the layout on screen is untouched.
        TemplateTextView textView = new TemplateTextView(this);
        styleText(textView);
        // Copies the preview's size in pixels, so the saved image has the same text size as the
        // preview.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreviewView.getTextSize());
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        // Unspecified specs let the view take the natural size of its text, with no limit from the
        // screen.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(unspecified, unspecified);
        // Layout gives the view its bounds; without it, draw would have no size to work in.
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        // A new ARGB_8888 bitmap starts fully transparent and keeps alpha, so pixels the view does
        // not paint stay transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(textView.getMeasuredWidth(), textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));

        File dir = new File(TemplateManager.getNamePath(AllConstanceData.TemplatePathName));
        // The result of mkdirs is not checked; if the folder cannot be made, savePng is where that
        // failure shows.
        dir.mkdirs();
        File file = new File(dir, CustomizeTemplateName);
        // On failure the activity stays open and no result is set, so the user can try again.
        if (!ImageUtil.savePng(bitmap, file.getPath())) {
            Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("bitmapPath", file.getPath());
        setResult(RESULT_OK, data);
        finish();
    }
}
