package com.renrinix.freeflight.piloting.ui.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;

/**
 * A settings panel for a device model T, a settings model U and a remote model V.
 */
public abstract class SettingsView<T, U, V> extends FrameLayout {

    /**
     * Told when the panel's back button is clicked.
     */
    public interface OnBackButtonClickListener {
        void onBackButtonClick();
    }

    @Nullable
    protected OnBackButtonClickListener mOnBackButtonClickListener;

    public SettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackButtonClickListener(@Nullable OnBackButtonClickListener listener) {
        mOnBackButtonClickListener = listener;
    }

    /**
     * Makes the panel visible on the category with this id (-1 for the first one).
     */
    public abstract void show(@NonNull T model, @NonNull U localSettingsModel, @Nullable V remoteControllerModel,
                              @Nullable RelativePositionController relativePositionController,
                              @NonNull ProductColor productColor, int category);

    public abstract void initController(@NonNull T model, @NonNull U localSettingsModel, @Nullable V remoteControllerModel,
                                        @Nullable RelativePositionController relativePositionController, int category);

    public abstract void update();

    public abstract void onDestroy();
}
