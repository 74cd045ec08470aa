package com.renrinix.freeflight.settings.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.model.Model;

/**
 * One setting of a category. It reads its value of type A from the models, shows it, and sends
 * the value of type B the user picks. T is the device model and U the settings model.
 */
public abstract class SettingsEntry<A, B, T extends Model, U extends Model> {

    @NonNull
    private final String mTitle;
    @Nullable
    private A mValue;
    private boolean mVisible = true;

    protected SettingsEntry(@NonNull String title) {
        mTitle = title;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the value read by the last update, null before the first one
     */
    @Nullable
    public A getValue() {
        return mValue;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Reads the value from the models.
     *
     * @return true when the value differs from the one read before
     */
    public boolean update(@NonNull T model, @NonNull U settings) {
        final A value = readValue(model, settings);
        final boolean changed = value == null ? mValue != null : !value.equals(mValue);
        mValue = value;
        return changed;
    }

    /**
     * Puts the setting back to its default; by default the setting has none and nothing happens.
     */
    public void reset(@NonNull T model, @NonNull U settings) {
    }

    @Nullable
    protected abstract A readValue(@NonNull T model, @NonNull U settings);

    public abstract void sendValue(@NonNull B value);
}
