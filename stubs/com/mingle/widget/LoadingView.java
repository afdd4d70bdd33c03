/*
 * Stand-in for the LoadingView of the "mingle" loading-view library: a plain View that the
 * documents tab shows while its first page loads; the real one (an animated shape with a text)
 * is not available here.
 */
package com.mingle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
