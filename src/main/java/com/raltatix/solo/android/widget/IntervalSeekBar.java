/*
 * SeekBar that paints white circles at chosen progress values along its track and then draws the
 * thumb again on top. setDots stores the positions and invalidates the view. onDraw maps each
 * value onto the padded track width and draws a dot at mid-height. drawThumb then repaints the
 * thumb so it sits above the dots.
 */
package com.raltatix.solo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.raltatix.solo.android.util.Utils;

public class IntervalSeekBar extends SeekBar {

    private int[] dots;

    private Paint paint = new Paint();
    private float radius;
    private Context context;

    public IntervalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // The radius is still 0 here because onDraw assigns it later, so the shadow blur is 20
        // with a 20 pixel downward offset.
        paint.setShadowLayer(radius + 20, 0, 20, Color.BLACK);
        this.context = context;
    }

    public void setDots(int[] dots) {
        this.dots = dots;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        radius = Utils.dpToPx(context, 6);

        int h = this.getHeight();
        int startOffset = this.getPaddingStart();
        int endOffset = this.getPaddingEnd();
        float w = this.getWidth() - (startOffset + endOffset);

        // Skips drawing until layout has given the view a real size.
        if (w == 0 || h == 0) {
            return;
        }

        float dotLoc;

        // Pixels per progress unit: e.g. a 500 px inner width and a max of 100 give 5, so a dot at
        // 40 lands 200 px after the start padding.
        float ratio = w / this.getMax();

        if (dots != null) {
            for (int i = 0; i < dots.length; i++) {
                dotLoc = ratio * dots[i];
                canvas.drawCircle(startOffset + dotLoc, (float) (h / 2), radius, paint);
            }
        }

        // super.onDraw already painted the thumb before the dots, so it is drawn again here or the
        // dots would cover it.
        drawThumb(canvas);
    }

    /**
     * Draws thumb
     */
    void drawThumb(Canvas canvas) {
        Drawable thumb = this.getThumb();

        if (thumb != null) {
            canvas.save();
            // save and restore keep this shift to the padded origin, less the thumb offset, from
            // leaking into later drawing on the canvas.
            canvas.translate(this.getPaddingLeft() - this.getThumbOffset(), this.getPaddingTop());
            thumb.draw(canvas);
            canvas.restore();
        }
    }
}
