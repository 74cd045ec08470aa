/*
 * Draws BARS bars of rising height side by side, opaque white up to the current level and
 * translucent white above it. updateRssiLevel turns an RSSI into a level with ARWifiHelper and
 * asks for a redraw only when the level changes.
 */
package com.renrinix.freeflight.home.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renrinix.freeflight.wifi.ARWifiHelper;

/**
 * Four bars that show the drone's Wi-Fi signal: filled bars for the level the RSSI gives.
 */
public class WifiSignalView extends View {

    private static final int BARS = 4;

    private final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so every bar is drawn dim until the first update.
     */
    private int mLevel;

    public WifiSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOnPaint.setColor(Color.WHITE);
        mOffPaint.setColor(Color.argb(90, 255, 255, 255));
    }

    /**
     * @param rssi the signal strength in dBm
     */
    public void updateRssiLevel(short rssi) {
        int level = ARWifiHelper.getSignalLevel(rssi);
        if (level != mLevel) {
            mLevel = level;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars and gaps share the width evenly: 4 bars and 3 gaps make 7 slots, so a width of 70
        // gives bars 10 wide at left 0, 20, 40 and 60.
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            // Bar i runs from (3 - i) quarters of the height down to the bottom, so the first bar
            // is a quarter of the height and the last fills it.
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, top, left + barWidth, getHeight(), i < mLevel ? mOnPaint : mOffPaint);
        }
    }
}
