/*
 * Draws values as filled pie slices inside the view's padded area, each slice's angle being its
 * share of the total of all values, starting at the top and going clockwise.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie of values, each drawn as a slice of its colour in proportion to the total.
 */
public class PieChart extends View {

    @NonNull
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final RectF mBounds = new RectF();
    /**
     * Start empty, so the view draws nothing until setData is called.
     */
    @NonNull
    private float[] mValues = new float[0];
    @NonNull
    private int[] mColors = new int[0];

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param values the slices' values
     * @param colors the slices' colours, one a value
     */
    public void setData(@NonNull float[] values, @NonNull int[] colors) {
        // The arrays are stored as given, not copied; a change to them shows at the next redraw.
        mValues = values;
        mColors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (float value : mValues) {
            total += value;
        }
        // A zero or negative total would make every sweep divide by it, so nothing is drawn.
        if (total <= 0) {
            return;
        }
        mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // -90 degrees is the top; values {1, 3} give a 90 degree slice from the top, then a 270
        // degree slice.
        float startAngle = -90;
        // Stops at the shorter array, so a value without a colour is not drawn.
        for (int i = 0; i < mValues.length && i < mColors.length; i++) {
            final float sweep = 360f * mValues[i] / total;
            mPaint.setColor(mColors[i]);
            canvas.drawArc(mBounds, startAngle, sweep, true, mPaint);
            startAngle += sweep;
        }
    }
}
