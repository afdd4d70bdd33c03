package com.syvolin.moutianshuiyinwang.template.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvolin.moutianshuiyinwang.utils.MyConfig;

/**
 * A TextView that can take its typeface from a font file.
 */
public class TemplateTextView extends TextView {

    public TemplateTextView(Context context) {
        super(context);
    }

    public TemplateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the text in the font file at path; "/Default" or a file that is not a readable font
     * gives the built-in font.
     */
    public void setMyTypeface(String path) {
        setTypeface(MyConfig.getTypefaceFromPath(path));
    }
}
