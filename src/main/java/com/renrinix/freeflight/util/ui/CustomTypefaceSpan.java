package com.renrinix.freeflight.util.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text with a given typeface (the app's font) instead of a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    @NonNull
    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, @NonNull Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        apply(paint);
    }

    private void apply(@NonNull Paint paint) {
        paint.setTypeface(mTypeface);
    }
}
