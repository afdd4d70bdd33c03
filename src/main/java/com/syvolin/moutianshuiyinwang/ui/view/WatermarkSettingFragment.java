/*
 * Edits the default text watermark in a dialog and writes it back to MyConfig. onCreate loads the
 * three colours and the alpha from MyConfig into fields, builds one swatch per COLORS entry, and
 * wires the radio group, swatches and alpha bar to those fields; nothing reaches MyConfig until
 * confirm. The radio group only moves mColorTarget, an index into mColors, and a swatch click
 * writes its colour at that index, so one row of swatches serves all three colours. confirm saves
 * the fields, renders a watermark bitmap from the saved values through ImageUtil, closes the
 * dialog and only then calls the listener.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;
import com.syvolin.moutianshuiyinwang.utils.DpiHelper;
import com.syvolin.moutianshuiyinwang.utils.ImageUtil;
import com.syvolin.moutianshuiyinwang.utils.MyConfig;

/**
 * The text watermark's settings: the text, the colours of the text, background and shadow (the
 * radio buttons choose which one the colour row sets) and the alpha. Confirm stores them in
 * MyConfig and gives the listener the new watermark bitmap, with the new alpha as progress, or
 * NO_CLICK_PROGRESS when the alpha was not moved. Cancel closes without a call.
 */
public class WatermarkSettingFragment extends Dialog {

    /** The progress value meaning "the alpha was not changed". */
    public static final int NO_CLICK_PROGRESS = -1;

    public interface MyPopupWindowListenerInterface {
        void onClickPopupWindow(int progress, Bitmap bitmap);
    }

    /** The colour row; Color.TRANSPARENT is shown as "无". */
    public static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xFFFF0000, 0xFFFE7C09, 0xFFFFEB3B,
            0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, 0xFF888888, Color.TRANSPARENT};

    private Activity mActivity;
    private MyPopupWindowListenerInterface mListener;
    private int[] mColors = new int[3];//indexed by AllConstanceData.SETTING_*_COLOR
    /**
     * Starts at the word colour to match the radio button checked in onCreate.
     */
    private int mColorTarget = AllConstanceData.SETTING_WORD_COLOR;
    private int mAlpha;
    /**
     * The alpha read on opening; confirm compares against it to tell whether the alpha was moved.
     */
    private int mOriginalAlpha;
    private EditText mTextEdit;
    private LinearLayout mColorsLayout;
    private TextView mAlphaLabel;

    public WatermarkSettingFragment(Activity activity, MyPopupWindowListenerInterface listener) {
        super(activity);
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_watermark_setting);

        // Colours must be loaded before the swatches are built, since showChosenColor compares
        // against them.
        mColors[AllConstanceData.SETTING_WORD_COLOR] = MyConfig.getDefaultWatermarkColor(mActivity);
        mColors[AllConstanceData.SETTING_BACKGROUND_COLOR] = MyConfig.getDefaultWatermarkBackgroundColor(mActivity);
        mColors[AllConstanceData.SETTING_SHADOW_COLOR] = MyConfig.getDefaultWatermarkShadowColor(mActivity);
        mOriginalAlpha = MyConfig.getDefaultWatermarkAlpha(mActivity);
        mAlpha = mOriginalAlpha;

        mTextEdit = (EditText) findViewById(R.id.wm_setting_text);
        mTextEdit.setText(MyConfig.getDefaultWatermarkText(mActivity));

        RadioGroup targetGroup = (RadioGroup) findViewById(R.id.wm_setting_color_target);
        // Checked before the listener is attached, so no callback runs for it and mColorTarget
        // keeps its starting value.
        targetGroup.check(R.id.wm_setting_target_word);
        targetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.wm_setting_target_background) {
                    mColorTarget = AllConstanceData.SETTING_BACKGROUND_COLOR;
                } else if (checkedId == R.id.wm_setting_target_shadow) {
                    mColorTarget = AllConstanceData.SETTING_SHADOW_COLOR;
                } else {
                    mColorTarget = AllConstanceData.SETTING_WORD_COLOR;
                }
                showChosenColor();
            }
        });

        mColorsLayout = (LinearLayout) findViewById(R.id.wm_setting_colors);
        for (int i = 0; i < COLORS.length; i++) {
            final int color = COLORS[i];
            TextView swatch = new TextView(mActivity);
            // Width 0 with weight 1 gives each swatch an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(2, 0, 2, 0);
            swatch.setLayoutParams(lp);
            swatch.setGravity(Gravity.CENTER);
            if (color == Color.TRANSPARENT) {
                swatch.setText(R.string.wm_setting_no_color);
                swatch.setTextColor(Color.GRAY);
                swatch.setBackgroundColor(0xFFEEEEEE);
            } else {
                swatch.setBackgroundColor(color);
            }
            // The colour kept as an Integer tag is what showChosenColor compares against the
            // chosen colour.
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes this swatch's colour at whichever target the radio group last chose.
                    // Example: with the shadow button checked, tapping black sets
                    // mColors[SETTING_SHADOW_COLOR] to Color.BLACK.
                    mColors[mColorTarget] = color;
                    showChosenColor();
                }
            });
            mColorsLayout.addView(swatch);
        }
        showChosenColor();

        mAlphaLabel = (TextView) findViewById(R.id.wm_setting_alpha_label);
        // Label set by hand because setProgress below runs before the listener is attached.
        mAlphaLabel.setText(mActivity.getString(R.string.wm_setting_alpha, mAlpha));
        SeekBar alphaSeekBar = (SeekBar) findViewById(R.id.wm_setting_alpha);
        alphaSeekBar.setProgress(mAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for each change after the listener is attached, whether fromUser or not, so
                // mAlpha follows the bar.
                mAlpha = progress;
                mAlphaLabel.setText(mActivity.getString(R.string.wm_setting_alpha, mAlpha));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((Button) findViewById(R.id.wm_setting_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching MyConfig, so edits made in the dialog are dropped.
                dismiss();
            }
        });
        ((Button) findViewById(R.id.wm_setting_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * The swatch of the chosen target's colour is shown fully, the others faded.
     */
    private void showChosenColor() {
        for (int i = 0; i < mColorsLayout.getChildCount(); i++) {
            View swatch = mColorsLayout.getChildAt(i);
            // A stored colour matching no COLORS entry leaves every swatch faded.
            swatch.setAlpha(((Integer) swatch.getTag()) == mColors[mColorTarget] ? 1f : 0.35f);
        }
    }

    /**
     * An empty text is refused with a toast and the dialog stays open.
     */
    private void confirm() {
        String text = mTextEdit.getText().toString();
        // Whitespace-only text is refused too, but accepted text is stored untrimmed.
        if (text.trim().isEmpty()) {
            Toast.makeText(mActivity, R.string.wm_setting_empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        MyConfig.setDefaultWatermarkText(mActivity, text);
        MyConfig.setDefaultWatermarkColor(mActivity, mColors[AllConstanceData.SETTING_WORD_COLOR]);
        MyConfig.setDefaultWatermarkBackgroundColor(mActivity, mColors[AllConstanceData.SETTING_BACKGROUND_COLOR]);
        MyConfig.setDefaultWatermarkShadowColor(mActivity, mColors[AllConstanceData.SETTING_SHADOW_COLOR]);
        // Example: opened at alpha 80 and dragged to 60 gives progress 60 and stores 60; dragged
        // to 60 and back to 80 gives NO_CLICK_PROGRESS and stores nothing.
        int progress = NO_CLICK_PROGRESS;
        if (mAlpha != mOriginalAlpha) {
            MyConfig.setDefaultWatermarkAlpha(mActivity, mAlpha);
            progress = mAlpha;
        }
        // Values are read back from MyConfig after storing; the shadow array is radius 5, offset 2
        // by 2 and the shadow colour, and a null base makes ImageUtil size the bitmap to the text.
        Bitmap bitmap = ImageUtil.createBitmapFromBitmap(MyConfig.getDefaultWatermarkColor(mActivity),
                MyConfig.getDefaultWatermarkBackgroundColor(mActivity),
                new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mActivity)},
                MyConfig.getDefaultWatermarkText(mActivity), MyConfig.getDefaultWatermarkAlpha(mActivity),
                MyConfig.getDefaultTypeface(mActivity), null, DpiHelper.getDpi(mActivity));
        // Dismissed first, so the listener runs with the dialog already closed.
        dismiss();
        if (mListener != null) {
            mListener.onClickPopupWindow(progress, bitmap);
        }
    }
}
