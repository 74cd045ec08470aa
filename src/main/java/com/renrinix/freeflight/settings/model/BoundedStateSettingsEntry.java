package com.renrinix.freeflight.settings.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.util.DoubleBoundedState;

import java.util.Locale;

/**
 * A numeric setting between the bounds the device reports, changed by steps.
 */
public abstract class BoundedStateSettingsEntry<T extends Model, U extends Model> extends SettingsEntry<DoubleBoundedState, Double, T, U> {

    @NonNull
    private final String mUnit;
    private final double mStep;
    private final boolean mShowDecimals;

    /**
     * @param showDecimals whether the value is shown with one decimal rather than as an integer
     */
    public BoundedStateSettingsEntry(@NonNull String title, @NonNull String unit, double step, boolean showDecimals) {
        super(title);
        mUnit = unit;
        mStep = step;
        mShowDecimals = showDecimals;
    }

    /**
     * @return the number of steps between the bounds, at least 1
     */
    public int getStepCount(@NonNull DoubleBoundedState state) {
        return Math.max(1, (int) Math.round((state.getMax() - state.getMin()) / mStep));
    }

    /**
     * @return the value at the given step from the minimum, kept within the bounds
     */
    public double getValueAtStep(@NonNull DoubleBoundedState state, int step) {
        return state.clamp(state.getMin() + step * mStep);
    }

    /**
     * @return the step nearest to the value
     */
    public int getStepOf(@NonNull DoubleBoundedState state, double value) {
        return (int) Math.round((state.clamp(value) - state.getMin()) / mStep);
    }

    @NonNull
    public String formatValue(double value) {
        return String.format(Locale.US, mShowDecimals ? "%.1f %s" : "%.0f %s", value, mUnit);
    }

    @Override
    @Nullable
    protected abstract DoubleBoundedState readValue(@NonNull T model, @NonNull U settings);

    @Override
    public abstract void sendValue(@NonNull Double value);
}
