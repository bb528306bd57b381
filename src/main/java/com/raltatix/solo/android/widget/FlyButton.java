package com.raltatix.solo.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Home screen's fly button. It shows the vehicle link through its activated state, which its
 * background draws.
 */
public class FlyButton extends AppCompatTextView {

    public FlyButton(Context context) {
        super(context);
    }

    public FlyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConnected(boolean isConnected) {
        setActivated(isConnected);
    }
}
