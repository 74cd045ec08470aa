/*
 * Clips a frame layout, its background and its children alike, to a rectangle with rounded corners
 * of a fixed density-independent radius, rebuilt whenever the view's size changes.
 */
package com.renrinix.freeflight.piloting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A frame whose content is clipped to rounded corners (the home screen's cards and status bars).
 */
public class RoundedCornerLayout extends FrameLayout {

    private static final float CORNER_RADIUS_DP = 6f;

    @NonNull
    private final Path mPath = new Path();
    @NonNull
    private final RectF mBounds = new RectF();
    private final float mRadius;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
                context.getResources().getDisplayMetrics());
        // ViewGroups skip draw() by default; without this the clipping override below would not
        // run.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first so the path holds only the rectangle for the new size.
        mPath.reset();
        mBounds.set(0, 0, w, h);
        mPath.addRoundRect(mBounds, mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip is saved and restored around super.draw so it does not leak into whatever the
        // parent draws next.
        final int save = canvas.save();
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
