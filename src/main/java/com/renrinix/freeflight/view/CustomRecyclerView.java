/*
 * A RecyclerView with a nested linear layout manager, both adding nothing to their superclasses
 * yet.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView of the settings entries.
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Only the inflation constructor exists, so the view is meant to be created from a layout.
     */
    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear layout manager of the settings list.
     */
    public static class CustomLayoutManager extends LinearLayoutManager {

        /**
         * Default vertical orientation, not reversed.
         */
        public CustomLayoutManager(Context context) {
            super(context);
        }
    }
}
