package com.renrinix.freeflight.util.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives text views the app's typeface, a condensed sans serif, in one of four weights. A view
 * group gets it on every text view below it.
 */
public class FontUtils {

    /**
     * The app's typeface in its four weights. The variant numbers of applyFont index these
     * constants.
     */
    public enum Font {
        REGULAR("sans-serif-condensed", Typeface.NORMAL),
        LIGHT("sans-serif-condensed-light", Typeface.NORMAL),
        MEDIUM("sans-serif-condensed-medium", Typeface.NORMAL),
        BOLD("sans-serif-condensed", Typeface.BOLD);

        @NonNull
        private final String mFamily;
        private final int mStyle;
        private Typeface mTypeface;

        Font(@NonNull String family, int style) {
            mFamily = family;
            mStyle = style;
        }

        @NonNull
        public Typeface getFont(@NonNull Context context) {
            if (mTypeface == null) {
                mTypeface = Typeface.create(mFamily, mStyle);
            }
            return mTypeface;
        }
    }

    /**
     * The app's regular typeface.
     */
    public static final Font TYPEFACE = Font.REGULAR;

    private FontUtils() {
    }

    public static void applyFont(@NonNull Context context, @NonNull View view) {
        applyFont(context, view, 0);
    }

    /**
     * @param variant 0 regular, 1 light, 2 medium, 3 bold
     */
    public static void applyFont(@NonNull Context context, @NonNull View view, int variant) {
        applyTypeface(view, Font.values()[variant].getFont(context));
    }

    private static void applyTypeface(@NonNull View view, @NonNull Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
