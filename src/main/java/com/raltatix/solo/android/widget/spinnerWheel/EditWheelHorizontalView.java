/*
 * Displays one adapter item at a time as the frame's only child and lets a horizontal drag step
 * through the items. currentIndex picks the item, and showCurrentItem turns it into the child
 * view. setViewAdapter, setCurrentValue and each index change during a move all call
 * showCurrentItem. A drag is measured from the x position and index recorded at the press, so the
 * press must reach the view before any move is handled.
 */
package com.raltatix.solo.android.widget.spinnerWheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal wheel showing the adapter's current item. Dragging left moves to the next items,
 * dragging right to the previous ones, one item per step width; the scroll listeners hear the
 * start, each change and the end of a drag.
 */
public class EditWheelHorizontalView<T> extends FrameLayout {

    /**
     * Converted to pixels once in the constructor; at a density of 2.0 one step is 48 px.
     */
    private static final int STEP_WIDTH_DP = 24;

    private final List<OnCardWheelScrollListener<T>> scrollListeners = new ArrayList<>();
    private final float stepWidth;

    private ArrayAdapter<T> adapter;
    private int currentIndex;
    /**
     * Passed back to the adapter as the convertView, so an adapter that recycles views can hand
     * this same view back with new content.
     */
    private View itemView;

    /**
     * Press position and the index at the press. Each move is measured from these rather than from
     * the previous move, so truncated fractions of a step never add up.
     */
    private float downX;
    private int startIndex;

    public EditWheelHorizontalView(Context context) {
        this(context, null);
    }

    public EditWheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stepWidth = STEP_WIDTH_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setViewAdapter(ArrayAdapter<T> adapter) {
        this.adapter = adapter;
        // Starts again at the first item, since the old index may be past the end of the new
        // adapter.
        currentIndex = 0;
        showCurrentItem();
    }

    public void addScrollListener(OnCardWheelScrollListener<T> listener) {
        scrollListeners.add(listener);
    }

    public T getCurrentValue() {
        return adapter == null || adapter.getCount() == 0 ? null : adapter.getItem(currentIndex);
    }

    /**
     * Shows the given value. A value the adapter does not hold leaves the wheel as it is.
     */
    public void setCurrentValue(T value) {
        final int index = adapter == null ? -1 : adapter.getPosition(value);
        if (index != -1) {
            currentIndex = index;
            showCurrentItem();
        }
    }

    private void showCurrentItem() {
        final View view = adapter == null || adapter.getCount() == 0 ? null : adapter.getView(currentIndex, itemView, this);
        // An identical view is already the child, so the frame is rebuilt only when the view
        // object changes. A null view, which comes from a missing or empty adapter, leaves the
        // frame empty.
        if (view != itemView) {
            removeAllViews();
            if (view != null)
                addView(view);
            itemView = view;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the press means no later events of that gesture reach this view, so
        // no listener is called while there are no items.
        if (adapter == null || adapter.getCount() == 0)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startIndex = currentIndex;
                for (OnCardWheelScrollListener<T> listener : scrollListeners)
                    listener.onScrollingStarted(this, getCurrentValue());
                return true;

            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves left. At 48 px per step, 100 px left gives 2.08,
                // truncated to 2. 100 px right gives -2, and less than 48 px either way gives 0.
                final int steps = (int) ((downX - event.getX()) / stepWidth);
                // Clamped to the adapter's range: starting at index 1 with -3 steps gives -2,
                // clamped to 0.
                final int index = Math.max(0, Math.min(adapter.getCount() - 1, startIndex + steps));
                if (index != currentIndex) {
                    final T oldValue = getCurrentValue();
                    currentIndex = index;
                    showCurrentItem();
                    for (OnCardWheelScrollListener<T> listener : scrollListeners)
                        listener.onScrollingUpdate(this, oldValue, getCurrentValue());
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Uses the press index, so the end report pairs the value at the press with the
                // final value even when the drag changed nothing.
                final T startValue = adapter.getItem(startIndex);
                for (OnCardWheelScrollListener<T> listener : scrollListeners)
                    listener.onScrollingEnded(this, startValue, getCurrentValue());
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnCardWheelScrollListener<T> {
        void onScrollingStarted(EditWheelHorizontalView cardWheel, T startValue);

        void onScrollingUpdate(EditWheelHorizontalView cardWheel, T oldValue, T newValue);

        void onScrollingEnded(EditWheelHorizontalView cardWheel, T startValue, T endValue);
    }
}
