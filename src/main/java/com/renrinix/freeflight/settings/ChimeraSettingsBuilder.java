/*
 * Builds the settings for a Chimera from the shared quadcopter helpers only, giving a piloting
 * category followed by a safety category, with no interface or video categories. FPV support comes
 * from the base class unchanged.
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
import com.renrinix.freeflight.settings.model.SettingsCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a Chimera: piloting and safety categories.
 */
public class ChimeraSettingsBuilder extends QuadcopterSettingsBuilder {

    /**
     * Only the context and quadcopter model are used; the local settings, remote and relative
     * position controller arguments are part of the ISettingsBuilder signature and are not read
     * here.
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
        // Category order fixes the list order, so piloting is index 0, the category
        // SettingsViewController selects first.
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_PILOTING, R.drawable.selector_settings_piloting,
                res.getString(R.string.settings_piloting), res.getString(R.string.settings_piloting_description),
                buildPilotingSettings(context, quadcopterModel), false, false));
        categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_SAFETY, R.drawable.selector_settings_safety,
                res.getString(R.string.settings_safety), res.getString(R.string.settings_safety_description),
                buildSafetySettings(context, quadcopterModel), false, false));
        // A new two-category list is returned on each call.
        return categories;
    }
}
