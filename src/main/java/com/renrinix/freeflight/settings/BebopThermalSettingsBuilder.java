/*
 * Extends the Bebop settings with a thermal category: buildCategories takes the parent's category
 * list and appends a thermal category only when the local settings model is a
 * ThermalSettingsModel. That category holds a temperature-unit radio entry and a time-lapse
 * interval entry. Entries read values from the models handed to them at update time but mostly
 * write through models captured when the list was built, so a built list belongs to those
 * instances. Two more private builders produce palette-interpolation and visible-blending entries
 * with the same read-from-argument, write-to-captured pattern, and FPV is reported as unsupported.
 */
package com.renrinix.freeflight.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.settings.model.BooleanSettingsEntry;
import com.renrinix.freeflight.settings.model.BoundedStateSettingsEntry;
import com.renrinix.freeflight.settings.model.RadioButtonSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.util.DoubleBoundedState;

import java.util.ArrayList;
import java.util.List;

public class BebopThermalSettingsBuilder extends BebopSettingsBuilder {

    /**
     * Interval, in the unit labelled by R.string.second_unit, that the time-lapse entry's reset
     * writes back to the quadcopter.
     */
    public static final float DEFAULT_TIME_LAPSE_INTERVAL = 1F;

    @Override
    protected boolean isFpvSupported() {
        // Overrides the parent's hook so this drone reports FPV as unsupported.
        return false;
    }

    @Override
    @NonNull
    public List<SettingsCategory<QuadcopterModel, LocalSettingsModel>> buildCategories(@NonNull Context context,
                                                                                       @NonNull QuadcopterModel quadcopterModel,
                                                                                       @NonNull LocalSettingsModel localSettingsModel,
                                                                                       @Nullable SkyControllerModel remoteControllerModel,
                                                                                       @Nullable RelativePositionController relativePositionController) {
        // The parent's list is appended to below, so it must be mutable; an unmodifiable list
        // would make add throw.
        final List<SettingsCategory<QuadcopterModel, LocalSettingsModel>> categories = super.buildCategories(context,
                quadcopterModel, localSettingsModel, remoteControllerModel,
                relativePositionController);

        final Resources res = context.getResources();

        // For any other settings model the parent's categories come back unchanged, with no
        // thermal category and no cast attempted.
        if (localSettingsModel instanceof ThermalSettingsModel) {
            final ThermalSettingsModel settingsModel = (ThermalSettingsModel) localSettingsModel;

            // Built with the five-argument constructor, so the thermal category shows a reset
            // button and is not gamepad dependent.
            categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_THERMAL,
                    R.drawable.selector_settings_temperature,
                    res.getString(R.string.thermal_settings_temperature),
                    res.getString(R.string.thermal_settings_temperature_description),
                    buildTemperatureSettings(context, quadcopterModel, settingsModel)));
        }

        return categories;
    }

    @NonNull
    private List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildTemperatureSettings(@NonNull Context context,
                                                                                                    @NonNull final QuadcopterModel quadcopterModel,
                                                                                                    @NonNull final ThermalSettingsModel thermalSettingsModel) {
        final Resources res = context.getResources();

        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>(1);

        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.thermal_settings_temperature_format),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_temperature_format_celsius), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_temperature_format_fahrenheit), 1),
                res.getString(R.string.thermal_settings_temperature_format_description)) {

            @Override
            @NonNull
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // The cast holds because buildCategories only builds this entry for a
                // ThermalSettingsModel; passing a non-thermal model to update later would throw
                // ClassCastException.
                final ThermalSettingsModel thermalSettingsModel = (ThermalSettingsModel) settings;
                return thermalSettingsModel.getTemperaturePreferences().getFormat();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                // Writes through the thermalSettingsModel captured at build time, since sendValue
                // gets no model argument.
                thermalSettingsModel.getTemperaturePreferences().setFormat(value);
            }

            @Override
            public void reset(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Resets the captured model's preferences and ignores the settings argument, so
                // the reset goes to the same instance that sendValue writes to.
                thermalSettingsModel.getTemperaturePreferences().reset();
            }
        });

        // The entry is titled with a literal string rather than a resource and labels its value
        // with the seconds unit string; its value is a DoubleBoundedState read from the
        // quadcopter.
        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>("time lapse interval",
                res.getString(R.string.second_unit), 0.10000000149011612, true) {

            @Override
            @NonNull
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getTimeLapseInterval();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                // The entry works in Double while the quadcopter setter takes float, so the value
                // is narrowed and any precision beyond float is dropped.
                quadcopterModel.setTimeLapseInterval(value.floatValue());
            }

            @Override
            public void reset(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Unlike sendValue, reset writes to the quadcopter passed in, setting
                // DEFAULT_TIME_LAPSE_INTERVAL (1).
                quadcopter.setTimeLapseInterval(DEFAULT_TIME_LAPSE_INTERVAL);
            }
        });

        return settings;
    }

    @NonNull
    private List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildPaletteSettings(@NonNull Context context,
                                                                                                @NonNull final ThermalSettingsModel thermalSettingsModel) {
        final Resources res = context.getResources();

        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>(1);

        // Interpolation choices are stored as integers: 0 for HSL, 1 for RGB.
        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.thermal_settings_palette_interpolation),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_palette_interpolation_hsl), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_palette_interpolation_rgb), 1),
                res.getString(R.string.thermal_settings_palette_interpolation_description)) {

            @Override
            @NonNull
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Same cast rule as the temperature entry: the settings passed in must be a
                // ThermalSettingsModel.
                final ThermalSettingsModel thermalSettingsModel = (ThermalSettingsModel) settings;
                return thermalSettingsModel.getPalettePreferences().getInterpolation();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                // Written through the captured thermal model rather than the settings passed to
                // readValue.
                thermalSettingsModel.getPalettePreferences().setInterpolation(value);
            }
        });

        return settings;
    }

    @NonNull
    private List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildBlendingSettings(@NonNull Context context,
                                                                                                 @NonNull final ThermalSettingsModel thermalSettingsModel) {
        final Resources res = context.getResources();

        // Capacity 2 matches the two entries added below.
        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>(2);

        // Boolean entry for whether the visible image takes part in blending, shown with the
        // disabled and enabled strings as its two labels.
        settings.add(new BooleanSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.thermal_settings_blending_visible_enabled),
                res.getString(R.string.disabled), res.getString(R.string.enabled)) {

            @Override
            @NonNull
            protected Boolean readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                final ThermalSettingsModel thermalSettingsModel = (ThermalSettingsModel) settings;
                return thermalSettingsModel.getBlendingPreferences().getVisibleEnabled();
            }

            @Override
            public void sendValue(@NonNull Boolean value) {
                // Written through the captured thermal model, the same instance the enclosing
                // builder was given.
                thermalSettingsModel.getBlendingPreferences().setVisibleEnabled(value);
            }
        });

        // Edge detection choices are stored as integers: 0 for none, 1 for Sobel, 2 for Canny.
        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.thermal_settings_blending_visible_edge_detection),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_blending_visible_edge_detection_none), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_blending_visible_edge_detection_sobel), 1),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_blending_visible_edge_detection_canny), 2),
                res.getString(R.string.thermal_settings_blending_visible_edge_detection_description)) {

            @Override
            @NonNull
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                final ThermalSettingsModel thermalSettingsModel = (ThermalSettingsModel) settings;
                return thermalSettingsModel.getBlendingPreferences().getVisibleEdgeDetection();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                thermalSettingsModel.getBlendingPreferences().setVisibleEdgeDetection(value);
            }
        });

        return settings;
    }
}
