/*
 * Builds the settings screen for a thermal-only setup: buildCategories returns one default
 * category that holds a single temperature-unit radio entry. The entry reads the unit from
 * whatever ThermalSettingsModel is passed at update time, but writes through the settingsModel
 * captured when the list was built, and resets by calling the temperature preferences' own reset.
 * The drone and controller arguments are never consulted, and isFpvEnabled reports false whatever
 * it is given.
 */
package com.renrinix.freeflight.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.settings.model.RadioButtonSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class BebopThermalOnlySettingsBuilder implements ISettingsBuilder<DroneModel, ThermalSettingsModel, SkyControllerModel> {

    @Override
    @NonNull
    public List<SettingsCategory<DroneModel, ThermalSettingsModel>> buildCategories(@NonNull Context context,
                                                                                    @NonNull DroneModel droneModel,
                                                                                    @NonNull ThermalSettingsModel settingsModel,
                                                                                    @Nullable SkyControllerModel skyControllerModel,
                                                                                    @Nullable RelativePositionController relativePositionController) {
        // Resources are looked up once here to resolve the category's title and description
        // strings.
        final Resources res = context.getResources();

        // Capacity 1 because exactly one category is added below.
        final List<SettingsCategory<DroneModel, ThermalSettingsModel>> categories = new ArrayList<>(1);

        // The five-argument constructor is used, so per SettingsCategory this category shows a
        // reset button and is not gamepad dependent.
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_DEFAULT,
                R.drawable.selector_settings_temperature,
                res.getString(R.string.thermal_settings_temperature),
                res.getString(R.string.thermal_settings_temperature_description),
                buildTemperatureSettings(context, settingsModel)));

        return categories;
    }

    @Override
    public boolean isFpvEnabled(@NonNull Context context,
                                @NonNull DroneModel droneModel,
                                @NonNull ThermalSettingsModel thermalSettingsModel,
                                @Nullable SkyControllerModel skyControllerModel) {
        // FPV is off in every case; none of the arguments affect the answer.
        return false;
    }

    @NonNull
    private List<SettingsEntry<?, ?, DroneModel, ThermalSettingsModel>> buildTemperatureSettings(@NonNull Context context,
                                                                                                 @NonNull final ThermalSettingsModel settingsModel) {
        final Resources res = context.getResources();

        final List<SettingsEntry<?, ?, DroneModel, ThermalSettingsModel>> settings = new ArrayList<>(1);

        // Each radio button carries an integer format value, 0 for Celsius and 1 for Fahrenheit,
        // and readValue and sendValue exchange the format as an Integer.
        settings.add(new RadioButtonSettingsEntry<DroneModel, ThermalSettingsModel>(
                res.getString(R.string.thermal_settings_temperature_format),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_temperature_format_celsius), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.thermal_settings_temperature_format_fahrenheit), 1),
                res.getString(R.string.thermal_settings_temperature_format_description)) {

            @Override
            @NonNull
            protected Integer readValue(@NonNull DroneModel drone, @NonNull ThermalSettingsModel settings) {
                return settings.getTemperaturePreferences().getFormat();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                // sendValue receives no model argument, so it writes into the settingsModel
                // captured when buildTemperatureSettings ran; the entry therefore stays tied to
                // that instance.
                settingsModel.getTemperaturePreferences().setFormat(value);
            }

            @Override
            public void reset(@NonNull DroneModel drone, @NonNull ThermalSettingsModel settings) {
                // Reset defers to the preferences object's own reset instead of writing a fixed
                // format value here.
                settings.getTemperaturePreferences().reset();
            }
        });

        return settings;
    }
}
