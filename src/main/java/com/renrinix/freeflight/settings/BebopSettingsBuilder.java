/*
 * Assembles the settings a Bebop-class quadcopter shows, in four categories. The interface and
 * video categories are built here, and the piloting and safety categories come from the base
 * class. Each entry is an anonymous subclass that reads its value from the quadcopter or from
 * local preferences. It sends a new value back through captured references to the same models or
 * preferences. Interface entries are stored on the phone, the speed preset also pushes limits to a
 * BebopModel, and video entries go straight to the quadcopter model.
 */
package com.renrinix.freeflight.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.BebopPilotingPresetsValues;
import com.renrinix.freeflight.piloting.preference.InterfacePreference;
import com.renrinix.freeflight.settings.model.BooleanSettingsEntry;
import com.renrinix.freeflight.settings.model.RadioButtonSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a Bebop: interface, piloting, safety and video categories.
 */
public class BebopSettingsBuilder extends QuadcopterSettingsBuilder {

    /**
     * The list order is the order shown in the category list; the remote controller model and the
     * relative position controller are not used by this builder.
     */
    @Override
    @NonNull
    public List<SettingsCategory<QuadcopterModel, LocalSettingsModel>> buildCategories(@NonNull Context context,
                                                                                       @NonNull QuadcopterModel quadcopterModel,
                                                                                       @NonNull LocalSettingsModel localSettingsModel,
                                                                                       @Nullable SkyControllerModel remoteControllerModel,
                                                                                       @Nullable RelativePositionController relativePositionController) {
        final Resources res = context.getResources();
        final List<SettingsCategory<QuadcopterModel, LocalSettingsModel>> categories = new ArrayList<>();

        // The interface category uses the shorter constructor, while the three others pass two
        // extra false arguments.
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_INTERFACE, R.drawable.selector_settings_interface,
                res.getString(R.string.settings_interface), res.getString(R.string.settings_interface_description),
                buildInterfaceSettings(context, quadcopterModel, localSettingsModel)));
        // Piloting and safety entries come from the shared QuadcopterSettingsBuilder helpers, so
        // they match other quadcopters built from it.
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_PILOTING, R.drawable.selector_settings_piloting,
                res.getString(R.string.settings_piloting), res.getString(R.string.settings_piloting_description),
                buildPilotingSettings(context, quadcopterModel), false, false));
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_SAFETY, R.drawable.selector_settings_safety,
                res.getString(R.string.settings_safety), res.getString(R.string.settings_safety_description),
                buildSafetySettings(context, quadcopterModel), false, false));
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_VIDEO, R.drawable.selector_settings_video,
                res.getString(R.string.settings_video), res.getString(R.string.settings_video_description),
                buildVideoSettings(context, quadcopterModel), false, false));
        // A new list is returned on each call, so rebuilding gives fresh entry objects.
        return categories;
    }

    @NonNull
    private List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildInterfaceSettings(@NonNull final Context context,
                                                                                                  @NonNull final QuadcopterModel quadcopterModel,
                                                                                                  @NonNull final LocalSettingsModel localSettingsModel) {
        final Resources res = context.getResources();
        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>();
        // One preference object is shared by the hand-launch entry's read, send and reset, so all
        // three act on the same stored value.
        final InterfacePreference interfacePreference = new InterfacePreference(context);

        // 0 is the slow preset and 1 the fast one; picking one also sends its limits.
        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_speed_preset),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.settings_speed_preset_slow), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.settings_speed_preset_fast), 1),
                res.getString(R.string.settings_speed_preset_description)) {
            @Override
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // The preset is read from the local settings passed at refresh time, not from the
                // drone, so it shows the last choice stored on the phone.
                return settings.getPresetModePreference().getPresetMode();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                // The choice is stored locally first; the preset limits are sent only when the
                // model is a BebopModel, so for other quadcopters picking a preset just records
                // it.
                localSettingsModel.getPresetModePreference().setPresetMode(value);
                if (quadcopterModel instanceof BebopModel) {
                    // A fresh BebopPilotingPresetsValues is built from the context on every
                    // selection and handed, with the chosen index, to applyValues for this drone.
                    BebopPilotingPresetsValues.applyValues(value, new BebopPilotingPresetsValues(context), (BebopModel) quadcopterModel);
                }
            }
        });

        settings.add(new BooleanSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_hand_launch), res.getString(R.string.disabled), res.getString(R.string.enabled)) {
            @Override
            protected Boolean readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Ignores both arguments: the value comes only from the phone's interface
                // preference.
                return interfacePreference.getHandLaunchEnabled();
            }

            @Override
            public void sendValue(@NonNull Boolean value) {
                interfacePreference.setHandLaunchEnabled(value);
            }

            @Override
            public void reset(@NonNull QuadcopterModel model, @NonNull LocalSettingsModel settings) {
                // Resetting turns hand launch off rather than restoring a stored default.
                interfacePreference.setHandLaunchEnabled(false);
            }
        });

        settings.add(new BooleanSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_fpv_auto_launch), res.getString(R.string.disabled), res.getString(R.string.enabled)) {
            @Override
            protected Boolean readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Reads through the settings argument, whereas sendValue writes through the
                // localSettingsModel captured at build time.
                return settings.getFpvStatePreference().isFpvAutoLaunchEnabled();
            }

            @Override
            public void sendValue(@NonNull Boolean value) {
                localSettingsModel.getFpvStatePreference().setFpvAutoLaunchEnabled(value);
            }

            @Override
            public void reset(@NonNull QuadcopterModel model, @NonNull LocalSettingsModel settings) {
                // Reset is delegated to the preference's own reset instead of writing a fixed
                // value.
                settings.getFpvStatePreference().reset();
            }
        });
        // Entry order here is the row order within the interface category.
        return settings;
    }

    @NonNull
    private List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildVideoSettings(@NonNull Context context,
                                                                                              @NonNull final QuadcopterModel quadcopterModel) {
        final Resources res = context.getResources();
        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>();

        // Resolution indices are 0 for 1080p and 1 for 720p; the null last argument stands where
        // the speed preset passes a description string.
        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_video_resolution),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_definition_1080p), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_definition_720p), 1),
                null) {
            @Override
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                // Read from the quadcopter passed at refresh time, while sendValue writes to the
                // captured quadcopterModel.
                return quadcopter.getVideoResolution();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                quadcopterModel.setVideoResolution(value);
            }
        });

        // Picture format indices run 0 to 3 in the order DNG, JPEG, snap, fish-eye, and are sent
        // to the drone model unchanged.
        settings.add(new RadioButtonSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_picture_format),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_picture_format_dng), 0),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_picture_format_jpeg), 1),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_picture_format_snap), 2),
                new RadioButtonSettingsEntry.SettingsRadioButton(res.getString(R.string.piloting_picture_format_fish_eye), 3),
                null) {
            @Override
            protected Integer readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getPictureFormat();
            }

            @Override
            public void sendValue(@NonNull Integer value) {
                quadcopterModel.setPictureFormat(value);
            }
        });
        return settings;
    }
}
