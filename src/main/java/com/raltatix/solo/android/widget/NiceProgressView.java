/*
 * ProgressBar subclass that adds no behaviour; each constructor hands its arguments to
 * ProgressBar, so appearance comes from the layout attributes and style.
 */
package com.raltatix.solo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate spinner shown while a video buffers.
 */
public class NiceProgressView extends ProgressBar {

    public NiceProgressView(Context context) {
        super(context);
    }

    public NiceProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NiceProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
