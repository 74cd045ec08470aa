/*
 * Describes an on/off setting for the settings list. Subclasses read the current Boolean from the
 * device and settings models and send the user's choice. The row shows whichever of the two labels
 * matches the state.
 */
package com.renrinix.freeflight.settings.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.model.Model;

/**
 * An on/off setting, with the labels of both states.
 */
public abstract class BooleanSettingsEntry<T extends Model, U extends Model> extends SettingsEntry<Boolean, Boolean, T, U> {

    @NonNull
    private final String mOffLabel;
    @NonNull
    private final String mOnLabel;

    /**
     * The row shows the on label only when the value read is true, so a null value from before the
     * first update shows the off label.
     */
    public BooleanSettingsEntry(@NonNull String title, @NonNull String offLabel, @NonNull String onLabel) {
        super(title);
        mOffLabel = offLabel;
        mOnLabel = onLabel;
    }

    @NonNull
    public String getOffLabel() {
        return mOffLabel;
    }

    @NonNull
    public String getOnLabel() {
        return mOnLabel;
    }

    @Override
    @Nullable
    protected abstract Boolean readValue(@NonNull T model, @NonNull U settings);

    @Override
    public abstract void sendValue(@NonNull Boolean value);
}
