/*
 * Gives every RecyclerView item the same margin on chosen sides. HORIZONTAL sets left and right,
 * VERTICAL sets top and bottom, and BOTH sets all four. The size is read once, in pixels, from a
 * dimension resource when the decoration is built.
 */
package com.renrinix.freeflight.view.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same spacing around every item, horizontally, vertically or both.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL,
        BOTH
    }

    private final int mItemOffset;

    @NonNull
    private final Orientation mOrientation;

    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId, @NonNull Orientation orientation) {
        mItemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
        mOrientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int horizontal = mOrientation != Orientation.VERTICAL ? mItemOffset : 0;
        int vertical = mOrientation != Orientation.HORIZONTAL ? mItemOffset : 0;
        // Each side gets the full offset, so neighbouring items end up twice the offset apart.
        // Example: a 4 px offset in VERTICAL leaves 8 px between rows but only 4 px above the
        // first one.
        outRect.set(horizontal, vertical, horizontal, vertical);
    }
}
