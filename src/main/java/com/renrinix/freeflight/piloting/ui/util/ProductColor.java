/*
 * Tracks the product family of the drone model held by the app's ModelStore and turns it into a
 * colour resource. From that resource it serves a main colour, a darkened gradient background and
 * tints for views. Model changes arrive through a ModelStore listener, which posts a runnable to
 * the main looper. That runnable maps the new model to a colour and calls the theme listener only
 * when the resource differs from the current one. The constructor takes the first colour and
 * registers the listener, so destroy() must be called to unregister it and drop any pending
 * update.
 */
package com.renrinix.freeflight.piloting.ui.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;

/**
 * The theme colours of the current drone's product family: a main colour for controls and a
 * background. It follows the drone model in the ModelStore and tells its listener when the theme
 * changes, on the main thread. destroy() stops following.
 */
public class ProductColor {

    public interface OnThemeChangedListener {
        void onThemeChanged();
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final ModelStore mModelStore;
    /**
     * Model changes may arrive on any thread; posting to this handler keeps the colour update and
     * the theme callback on the main thread.
     */
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private OnThemeChangedListener mListener;
    /**
     * The colour resource of the current product, set in the constructor and replaced only by
     * updateTheme; every colour getter and apply method reads it through getProductMainColor.
     */
    @ColorRes
    private int mColorRes;

    @NonNull
    private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {
        @Override
        public void onModelChange(@Nullable Model newModel) {
            mMainHandler.post(mUpdateRunnable);
        }
    };

    @NonNull
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateTheme();
        }
    };

    public ProductColor(@NonNull Context context) {
        mContext = context;
        mModelStore = CoreManager.getInstance().getModelStore();
        // The colour is computed before the listener is added, so a theme listener set later gets
        // this first value at once through setOnThemeChangedListener.
        mColorRes = getColorRes(mModelStore.getModel());
        mModelStore.addListener(mModelStoreListener);
    }

    /**
     * The listener is told at once, then on every theme change.
     */
    public void setOnThemeChangedListener(@Nullable OnThemeChangedListener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.onThemeChanged();
        }
    }

    public void destroy() {
        mModelStore.removeListener(mModelStoreListener);
        // Drops an update posted but not yet run; with mListener null, any update that still runs
        // changes the colour without calling anyone.
        mMainHandler.removeCallbacks(mUpdateRunnable);
        mListener = null;
    }

    @ColorInt
    public int getProductMainColor() {
        // Resolved from resources on each call, so callers get the colour of the latest model seen
        // by updateTheme.
        return ContextCompat.getColor(mContext, mColorRes);
    }

    /**
     * A vertical gradient from a dark shade of the main colour to near black.
     */
    @NonNull
    public Drawable getProductBackgroundDrawable() {
        final int main = getProductMainColor();
        // Each channel is divided by 3 with integer division and the result is opaque; e.g. a main
        // colour of (90, 150, 255) gives a top of (30, 50, 85).
        final int top = Color.rgb(Color.red(main) / 3, Color.green(main) / 3, Color.blue(main) / 3);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, ContextCompat.getColor(mContext, R.color.product_background_bottom)});
    }

    /**
     * Colours a control: the button of a check box or radio button, the background (underline,
     * frame) of anything else.
     */
    public void apply(@NonNull View view) {
        final ColorStateList colors = ColorStateList.valueOf(getProductMainColor());
        if (view instanceof CompoundButton) {
            CompoundButtonCompat.setButtonTintList((CompoundButton) view, colors);
        } else {
            ViewCompat.setBackgroundTintList(view, colors);
        }
    }

    public void applyToBackground(@NonNull View view) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(getProductMainColor()));
    }

    private void updateTheme() {
        final int colorRes = getColorRes(mModelStore.getModel());
        // Products that map to the same resource, such as the two that share the bebop colour, do
        // not trigger the listener when one replaces the other.
        if (colorRes != mColorRes) {
            mColorRes = colorRes;
            if (mListener != null) {
                mListener.onThemeChanged();
            }
        }
    }

    @ColorRes
    private static int getColorRes(@Nullable Model model) {
        // Anything that is not a DroneModel, including null, is treated like a drone without a
        // product and gets the default colour.
        final ARDISCOVERY_PRODUCT_ENUM product = model instanceof DroneModel ? ((DroneModel) model).getProduct() : null;
        if (product == null) {
            return R.color.product_color_default;
        }
        switch (product) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                return R.color.product_color_bebop;
            case ARDISCOVERY_PRODUCT_CHIMERA:
                return R.color.product_color_chimera;
            default:
                return R.color.product_color_default;
        }
    }
}
