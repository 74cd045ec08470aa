/*
 * Provides the piloting and safety entries that quadcopter builders reuse, plus the FPV check of
 * the ISettingsBuilder contract; subclasses supply buildCategories and choose which of these lists
 * to include. Each entry reads a bounded state from the quadcopter given at refresh time. It sends
 * the user's value, narrowed from double to float, to the model captured when the list was built.
 * FPV is enabled only when the subclass reports support and the stored FPV preference is on.
 */
package com.renrinix.freeflight.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.settings.model.BoundedStateSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.util.DoubleBoundedState;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by every quadcopter: the piloting limits and the geofence.
 */
public abstract class QuadcopterSettingsBuilder implements ISettingsBuilder<QuadcopterModel, LocalSettingsModel, SkyControllerModel> {

    /**
     * @return whether this drone can be flown in first person view
     */
    protected boolean isFpvSupported() {
        // Subclasses can override this to turn FPV off regardless of the stored preference.
        return true;
    }

    @Override
    public boolean isFpvEnabled(@NonNull Context context, @NonNull QuadcopterModel model,
                                @NonNull LocalSettingsModel settingsModel, @Nullable SkyControllerModel remoteModel) {
        // Short-circuits, so the preference is not read when isFpvSupported() is false; the model,
        // settings and remote arguments play no part.
        return isFpvSupported() && FpvStatePreference.isFpvEnabled(context);
    }

    /**
     * Built fresh on each call, so every category gets its own entry objects bound to this model.
     */
    @NonNull
    protected List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildPilotingSettings(@NonNull Context context,
                                                                                                   @NonNull final QuadcopterModel model) {
        final Resources res = context.getResources();
        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>();

        // Each of the four entries pairs a DoubleBoundedState getter with the matching setter;
        // changing a row means changing both halves, or the row would show one limit and send
        // another.
        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_max_altitude), res.getString(R.string.meter_unit), 1, false) {
            @Override
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getMaxAltitudeState();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                // The double from the row is narrowed to float, so a value is sent as its nearest
                // float; e.g. 0.1 is sent as 0.1f.
                model.setMaxAltitude(value.floatValue());
            }
        });

        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_max_tilt), res.getString(R.string.degree_unit), 1, false) {
            @Override
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getMaxTiltState();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                model.setMaxTilt(value.floatValue());
            }
        });

        // The only piloting entry built with a fractional numeric argument and a true flag, unlike
        // the others' 1 and false.
        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_max_vertical_speed), res.getString(R.string.meter_per_second_unit), 0.1, true) {
            @Override
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getMaxVerticalSpeedState();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                model.setMaxVerticalSpeed(value.floatValue());
            }
        });

        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_max_rotation_speed), res.getString(R.string.degree_per_second_unit), 1, false) {
            @Override
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getMaxRotationSpeedState();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                model.setMaxRotationSpeed(value.floatValue());
            }
        });
        // Order here is the row order inside the piloting category.
        return settings;
    }

    @NonNull
    protected List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> buildSafetySettings(@NonNull Context context,
                                                                                                 @NonNull final QuadcopterModel model) {
        final Resources res = context.getResources();
        final List<SettingsEntry<?, ?, QuadcopterModel, LocalSettingsModel>> settings = new ArrayList<>();

        // The safety list holds a single entry, the maximum distance, read and sent like the
        // piloting limits.
        settings.add(new BoundedStateSettingsEntry<QuadcopterModel, LocalSettingsModel>(
                res.getString(R.string.settings_max_distance), res.getString(R.string.meter_unit), 1, false) {
            @Override
            protected DoubleBoundedState readValue(@NonNull QuadcopterModel quadcopter, @NonNull LocalSettingsModel settings) {
                return quadcopter.getMaxDistanceState();
            }

            @Override
            public void sendValue(@NonNull Double value) {
                model.setMaxDistance(value.floatValue());
            }
        });
        return settings;
    }
}
