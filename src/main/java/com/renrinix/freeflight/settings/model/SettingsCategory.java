/*
 * Groups settings entries under one screen category with an id, icon, title, description and two
 * display flags. update walks the entries, refreshes only the visible ones against the given
 * models, and reports which ones changed by their position among visible entries, which matches
 * the list getVisibleSettingEntries returns. reset, by contrast, resets every entry, visible or
 * not. The entry list is stored exactly as passed to the constructor, so later changes the caller
 * makes to it show through.
 */
package com.renrinix.freeflight.settings.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.Model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class SettingsCategory<T extends Model, U extends Model> {

    /**
     * Category ids run from -1 for the default category through 0 to 6 for the named ones.
     */
    public static final int CATEGORY_DEFAULT = -1;
    public static final int CATEGORY_INTERFACE = 0;
    public static final int CATEGORY_PILOTING = 1;
    public static final int CATEGORY_SAFETY = 2;
    public static final int CATEGORY_VIDEO = 3;
    public static final int CATEGORY_NETWORK = 4;
    public static final int CATEGORY_CONTROLLER = 5;
    public static final int CATEGORY_THERMAL = 6;

    /**
     * SOURCE retention means the Category check exists only for lint and compile-time tooling; at
     * runtime any int is accepted as an id.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            CATEGORY_DEFAULT,
            CATEGORY_INTERFACE,
            CATEGORY_PILOTING,
            CATEGORY_SAFETY,
            CATEGORY_VIDEO,
            CATEGORY_NETWORK,
            CATEGORY_CONTROLLER,
            CATEGORY_THERMAL
    })
    public @interface Category {
    }

    private final List<SettingsEntry<?, ?, T, U>> mSettingsEntries;
    private final String mDescription;
    private final String mCategoryTitle;

    private final int mId;
    @DrawableRes
    private int mIconResId;

    private final boolean mShowReset;
    private final boolean mGamePadDependent;

    public SettingsCategory(@Category int id,
                            @DrawableRes int iconResId,
                            @NonNull String categoryTitle,
                            @NonNull String description,
                            @NonNull List<SettingsEntry<?, ?, T, U>> settingsEntries) {
        // The short form sets showReset to true and gamePadDependent to false.
        this(id, iconResId, categoryTitle, description, settingsEntries, true, false);
    }

    public SettingsCategory(@Category int id,
                            @DrawableRes int iconResId,
                            @NonNull String categoryTitle,
                            @NonNull String description,
                            @NonNull List<SettingsEntry<?, ?, T, U>> settingsEntries,
                            boolean showReset,
                            boolean gamePadDependent) {
        this.mId = id;
        this.mIconResId = iconResId;
        this.mDescription = description;
        this.mCategoryTitle = categoryTitle;
        this.mSettingsEntries = settingsEntries;
        this.mShowReset = showReset;
        this.mGamePadDependent = gamePadDependent;
    }

    public int getId() {
        return mId;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    public boolean needShowResetButton() {
        return mShowReset;
    }

    /**
     * Returns the title given at construction, not the description.
     */
    @NonNull
    public String getShortDescription() {
        return mCategoryTitle;
    }

    public boolean isGamePadDependent() {
        return mGamePadDependent;
    }

    @NonNull
    public List<SettingsEntry<?, ?, T, U>> getSettingsEntries() {
        // Returns the stored list itself, hidden entries included; whenever any entry is hidden,
        // indices from update do not line up with this list.
        return mSettingsEntries;
    }

    @NonNull
    public List<Integer> update(@NonNull T model, @NonNull U settingsModel) {
        final List<Integer> updatedIndices = new ArrayList<>();
        SettingsEntry<?, ?, T, U> entry;
        boolean updated;
        int i, n;
        // returned indices count visible entries only
        int visibleIndex = 0;
        // Example: for entries [A visible, B hidden, C visible] where only C changes, B is skipped
        // and not counted, C has visibleIndex 1, and the result is [1].
        for (i = 0, n = mSettingsEntries.size(); i < n; i++) {
            entry = mSettingsEntries.get(i);
            if (entry.isVisible()) {
                // Hidden entries are never updated here, so their values can go stale until they
                // become visible.
                updated = entry.update(model, settingsModel);

                if (updated) {
                    updatedIndices.add(visibleIndex);
                }

                visibleIndex++;
            }
        }
        return updatedIndices;
    }

    public void reset(@NonNull T model, @NonNull U settingsModel) {
        // Every entry is reset, including hidden ones, unlike update and getVisibleSettingEntries.
        for (SettingsEntry<?, ?, T, U> entry : mSettingsEntries) {
            entry.reset(model, settingsModel);
        }
    }

    @NonNull
    public List<SettingsEntry<?, ?, T, U>> getVisibleSettingEntries() {
        // A new list is built on each call, in stored order, so position i here is the entry that
        // update reports as index i.
        final List<SettingsEntry<?, ?, T, U>> out = new ArrayList<>();
        for (final SettingsEntry<?, ?, T, U> settingsEntry : mSettingsEntries) {
            if (settingsEntry.isVisible()) {
                out.add(settingsEntry);
            }
        }
        return out;
    }
}
