/*
 * Grid RecyclerView that recomputes its column count from its measured width on every measure
 * pass.
 */
package com.raltatix.solo.android.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Grid whose number of columns follows the set column width: as many whole columns as fit, at
 * least one.
 */
public class AutofitRecyclerView extends RecyclerView {

    private final GridLayoutManager layoutManager;
    /**
     * -1 means unset: onMeasure then leaves the span count at its last value, 1 at first.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        this(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(layoutManager);
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        // Forces a new measure pass so the column count is recomputed for the new width.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            // Integer division floors: 1080 px wide with 300 px columns gives 3; 250 px wide gives
            // 0, raised to 1.
            layoutManager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
        }
    }
}
