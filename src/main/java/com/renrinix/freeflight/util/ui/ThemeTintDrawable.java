package com.renrinix.freeflight.util.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.RatingBar;

import com.renrinix.freeflight.R;

/**
 * Tints drawables and backgrounds with the theme's accent colour or a given colour. Each call
 * tints a mutated copy, so drawables shared by other views keep their colours.
 */
public class ThemeTintDrawable {

    private ThemeTintDrawable() {
    }

    /**
     * Tints with the theme's accent colour.
     */
    @Nullable
    public static Drawable getTintedDrawable(@NonNull Context context, @Nullable Drawable drawable) {
        return getTintedDrawable(context, drawable, R.color.colorAccent);
    }

    @Nullable
    public static Drawable getTintedDrawable(@NonNull Context context, @Nullable Drawable drawable,
                                             @ColorRes int colorRes) {
        return tint(drawable, ContextCompat.getColor(context, colorRes));
    }

    /**
     * Tints the view's background, e.g. a badge, with the colour.
     */
    public static void tintBackgroundColor(@NonNull View view, @ColorInt int color) {
        final Drawable background = view.getBackground();
        if (background != null) {
            view.setBackground(tint(background, color));
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static void tintRatingBar(@NonNull RatingBar ratingBar, @ColorInt int color) {
        ratingBar.setProgressDrawable(tint(ratingBar.getProgressDrawable(), color));
    }

    @Nullable
    private static Drawable tint(@Nullable Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        final Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color));
        return wrapped;
    }
}
