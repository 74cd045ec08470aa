/*
 * Describes a setting picked from two to four labelled choices. Each choice pairs its label with
 * the int value it stands for. The list row makes one radio button per choice, checks the button
 * whose value equals the entry's Integer value, and sends a button's value through sendValue when
 * it is clicked.
 */
package com.renrinix.freeflight.settings.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.model.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A setting chosen among a few labelled values.
 */
public abstract class RadioButtonSettingsEntry<T extends Model, U extends Model> extends SettingsEntry<Integer, Integer, T, U> {

    /**
     * One choice: its label and the value sent when picked.
     */
    public static class SettingsRadioButton {
        @NonNull
        private final String mLabel;
        /**
         * Compared with the entry's current value to decide which button starts checked, and
         * passed unchanged to sendValue when the button is clicked.
         */
        private final int mValue;

        public SettingsRadioButton(@NonNull String label, int value) {
            mLabel = label;
            mValue = value;
        }

        @NonNull
        public String getLabel() {
            return mLabel;
        }

        public int getValue() {
            return mValue;
        }
    }

    @NonNull
    private final List<SettingsRadioButton> mButtons;

    /**
     * Two, three or four choices are accepted, and they keep the order given, which is also the
     * order the row lays out its buttons.
     */
    public RadioButtonSettingsEntry(@NonNull String title, @NonNull SettingsRadioButton button1,
                                    @NonNull SettingsRadioButton button2, @Nullable String description) {
        super(title);
        // The list is fixed and unmodifiable, so callers of getButtons cannot add, remove or
        // reorder choices.
        mButtons = Collections.unmodifiableList(Arrays.asList(button1, button2));
    }

    public RadioButtonSettingsEntry(@NonNull String title, @NonNull SettingsRadioButton button1,
                                    @NonNull SettingsRadioButton button2, @NonNull SettingsRadioButton button3,
                                    @Nullable String description) {
        super(title);
        mButtons = Collections.unmodifiableList(Arrays.asList(button1, button2, button3));
    }

    public RadioButtonSettingsEntry(@NonNull String title, @NonNull SettingsRadioButton button1,
                                    @NonNull SettingsRadioButton button2, @NonNull SettingsRadioButton button3,
                                    @NonNull SettingsRadioButton button4, @Nullable String description) {
        super(title);
        mButtons = Collections.unmodifiableList(Arrays.asList(button1, button2, button3, button4));
    }

    @NonNull
    public List<SettingsRadioButton> getButtons() {
        return mButtons;
    }

    @Override
    @Nullable
    protected abstract Integer readValue(@NonNull T model, @NonNull U settings);

    @Override
    public abstract void sendValue(@NonNull Integer value);
}
