/*
 * Draws a horizontal progress bar with a fixed white label centred over it. The label text comes
 * from the thermal export string resource. Its size and position are computed on every draw from
 * the view's current dimensions.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.renrinix.freeflight.R;

/**
 * A horizontal progress bar with a text label drawn at its centre (the thermal export button).
 */
public class TextProgressBar extends ProgressBar
{
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private String mText;

    public TextProgressBar(Context context, AttributeSet attrs)
    {
        // Inflated from layouts through this constructor, which applies the platform horizontal
        // progress bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mText = context.getString(R.string.thermal_export);
        mTextPaint.setColor(Color.WHITE);
        // 14 scaled pixels, so it follows the user's font size. With a scaled density of 2 the
        // text is 28 pixels.
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Measured on each draw so that the centring holds whatever the view's size.
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        // The baseline sits at half of height plus text height. For example, height 48 and text
        // height 20 give a baseline at 34, leaving 14 pixels above and below the glyphs.
        canvas.drawText(mText, (getWidth() - mTextBounds.width()) / 2f,
                (getHeight() + mTextBounds.height()) / 2f, mTextPaint);
    }
}
