/*
 * A text view that replaces whatever typeface is passed to setTypeface with a medium-weight font
 * from the app's assets. The font is loaded on the first setTypeface call and kept in a static
 * field that all instances share.
 */
package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RajdhaniMediumTextView extends AppCompatTextView {

    /**
     * Shared by every instance, so the asset is read from disk only once per process.
     */
    static Typeface mTypeface = null;

    public RajdhaniMediumTextView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public RajdhaniMediumTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public RajdhaniMediumTextView(final Context context) {
        super(context);
    }

    @Override
    public void setTypeface(final Typeface tf) {
        // The -1 style is never used, because the two-argument override drops its style.
        setTypeface(tf, -1);
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/rajdhani_medium.ttf");
        }
        super.setTypeface(mTypeface);
    }
}
