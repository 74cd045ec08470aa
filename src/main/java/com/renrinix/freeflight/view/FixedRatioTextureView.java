/*
 * Shrinks the measured size of a TextureView to the largest 16:9 box that fits in what the parent
 * allows.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that keeps the video aspect ratio (16:9) inside the space it is given.
 */
public class FixedRatioTextureView extends TextureView {

    private int mRatioWidth = 16;
    private int mRatioHeight = 9;

    public FixedRatioTextureView(Context context) {
        this(context, null);
    }

    public FixedRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // With a zero side there is nothing to fit, so the superclass size stands.
        if (width == 0 || height == 0) {
            return;
        }
        // Comparing cross products avoids division: 1000x400 gives 9000 > 6400, too wide, so the
        // width becomes 400*16/9 = 711 (integer division); 900x1000 gives 8100 <= 16000, so the
        // height becomes 900*9/16 = 506.
        if (width * mRatioHeight > height * mRatioWidth) {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        } else {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        }
    }
}
