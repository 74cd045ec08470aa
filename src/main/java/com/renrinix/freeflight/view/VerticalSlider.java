/*
 * Turns a horizontal SeekBar upright by swapping width and height when measuring and sizing, then
 * rotating the canvas before the SeekBar draws. Touches are handled here instead of by the
 * SeekBar. The y position of each touch is mapped to a progress, so the value rises as the finger
 * moves up. The listener given to setOnSeekBarChangeListener is also kept here, so the start and
 * end of a drag can be reported from onTouchEvent.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright: its minimum at the bottom, its maximum at the top. A drag along its
 * height sets the progress and is told to the listener as a SeekBar's would be.
 */
public class VerticalSlider extends SeekBar {

    /**
     * Kept beside the SeekBar's own copy because onTouchEvent calls onStartTrackingTouch and
     * onStopTrackingTouch itself.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs go in swapped so the SeekBar measures itself as if lying flat along this
        // view's height. The result is swapped back, making the width the bar's thickness and the
        // height its length.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The SeekBar places its track and thumb for the sizes it is given, so they are passed
        // swapped to match the rotated drawing.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With the translate applied first and then the rotation, a drawing point (x, y) lands at
        // (y, height - x). The bar's left end, x = 0, ends up at the bottom, and x = height at the
        // top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed for the rotated size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                // The value jumps to where the finger lands, not only to where it is dragged.
                setProgressFromY(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last position is applied before onStopTrackingTouch, so the listener sees
                // the final value. A cancel applies it as well.
                setProgressFromY(event.getY());
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    private void setProgressFromY(float y) {
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // This is the distance of the touch above the bottom padding edge. The ratio is clamped to
        // 0..1, so touches past either end give 0 or max. Example: height 200, no padding, max 100
        // and y 50 give 150 / 200 = 0.75, which is progress 75.
        final float fromBottom = getHeight() - getPaddingBottom() - y;
        final int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / height)));
        // The SeekBar tells its listener of the change.
        setProgress(progress);
    }
}
