package com.renrinix.freeflight.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.settings.model.SettingsCategory;

import java.util.List;

/**
 * Builds the settings categories of a device: T the device model, U the settings model, V the
 * remote model.
 */
public interface ISettingsBuilder<T extends Model, U extends Model, V> {

    @NonNull
    List<SettingsCategory<T, U>> buildCategories(@NonNull Context context, @NonNull T model, @NonNull U settingsModel,
                                                 @Nullable V remoteModel,
                                                 @Nullable RelativePositionController relativePositionController);

    boolean isFpvEnabled(@NonNull Context context, @NonNull T model, @NonNull U settingsModel, @Nullable V remoteModel);
}
