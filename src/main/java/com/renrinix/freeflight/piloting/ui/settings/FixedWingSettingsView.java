/*
 * Builds the fixed-wing settings panel. The constructor inflates the shared settings layout, wires
 * the back button to the listener held by SettingsView, and gives the entry list a vertical layout
 * manager. show makes the panel visible, hands the models to initController and then tints the
 * info bar with the product colour. initController creates the SettingsViewController once and
 * reuses it, so update and onDestroy only act after it exists, and onDestroy drops it so that the
 * next initController builds a new one. The nested builder supplies a single safety category
 * holding the max altitude and max distance entries.
 */
package com.renrinix.freeflight.piloting.ui.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.fixedwing.FixedWingModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.settings.ISettingsBuilder;
import com.renrinix.freeflight.settings.SettingsViewController;
import com.renrinix.freeflight.settings.model.BoundedStateSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.settings.view.QuadcopterSettingsViewHolderFactory;
import com.renrinix.freeflight.util.AlphaColorer;
import com.renrinix.freeflight.util.DoubleBoundedState;
import com.renrinix.freeflight.view.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings panel of fixed-wing drones: the geofence.
 */
public class FixedWingSettingsView extends SettingsView<FixedWingModel, LocalSettingsModel, SkyControllerModel> {

    @NonNull
    private final ListView mSettingsCategoryListView;
    @NonNull
    private final CustomRecyclerView mSettingsEntryRecyclerView;
    @NonNull
    private final TextView mTitleView;
    @NonNull
    private final TextView mResetTextView;
    @NonNull
    private final TextView mInfoBarTextView;
    /**
     * Null until the first initController and again after onDestroy; while it is null, update does
     * nothing.
     */
    @Nullable
    private SettingsViewController<FixedWingModel, LocalSettingsModel, SkyControllerModel> mSettingsViewController;

    public FixedWingSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedWingSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view before any lookup, so every final field below is
        // found inside settings_view.
        inflate(context, R.layout.settings_view, this);
        mSettingsCategoryListView = (ListView) findViewById(R.id.list_view_settings_category);
        mSettingsEntryRecyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view_entry_list);
        mTitleView = (TextView) findViewById(R.id.text_settings_title);
        mResetTextView = (TextView) findViewById(R.id.text_reset);
        mInfoBarTextView = (TextView) findViewById(R.id.text_info_bar);
        final ImageView backButton = (ImageView) findViewById(R.id.image_back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be unset or replaced later through
                // setOnBackButtonClickListener, so it is read at click time and checked for null.
                if (mOnBackButtonClickListener != null) {
                    mOnBackButtonClickListener.onBackButtonClick();
                }
            }
        });
        // setHasFixedSize tells the RecyclerView that changes to its entries do not change its own
        // size, which lets it skip full relayouts.
        mSettingsEntryRecyclerView.setHasFixedSize(true);
        final CustomRecyclerView.CustomLayoutManager layoutManager = new CustomRecyclerView.CustomLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mSettingsEntryRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void show(@NonNull FixedWingModel model, @NonNull LocalSettingsModel localSettingsModel,
                     @Nullable SkyControllerModel remoteControllerModel,
                     @Nullable RelativePositionController relativePositionController,
                     @NonNull ProductColor productColor, int category) {
        setVisibility(View.VISIBLE);
        initController(model, localSettingsModel, remoteControllerModel, relativePositionController, category);
        // This runs after initController, so the colour is applied again on every show, including
        // repeat shows that reuse the existing controller.
        mInfoBarTextView.setBackgroundColor(AlphaColorer.setColorAlpha(productColor.getProductMainColor(), 200));
    }

    @Override
    public void initController(@NonNull FixedWingModel model, @NonNull LocalSettingsModel localSettingsModel,
                               @Nullable SkyControllerModel remoteControllerModel,
                               @Nullable RelativePositionController relativePositionController, int category) {
        // The controller is created only on the first call after construction or after onDestroy.
        // Later calls reuse the controller built with the first call's models, views and relative
        // position controller; only the category is selected again and a refresh is run.
        if (mSettingsViewController == null) {
            mSettingsViewController = new SettingsViewController<>(getContext(), model, localSettingsModel,
                    remoteControllerModel, new FixedWingSettingsBuilder(), new QuadcopterSettingsViewHolderFactory(),
                    mTitleView, mResetTextView, mSettingsCategoryListView, mSettingsEntryRecyclerView,
                    relativePositionController);
        }
        // The category is selected on every call, so a repeat show can open on a different
        // category even when the controller is reused.
        mSettingsViewController.setSelectedCategoryById(category);
        mSettingsViewController.update();
    }

    @Override
    public void update() {
        if (mSettingsViewController != null) {
            mSettingsViewController.update();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field after destroying the controller makes a later update skip its work
        // and makes a later initController build a fresh controller.
        if (mSettingsViewController != null) {
            mSettingsViewController.onDestroy();
            mSettingsViewController = null;
        }
    }

    /**
     * A static builder with no state that creates new entry and category lists on every call. Each
     * entry reads through the drone argument passed to readValue, but sends through the model
     * captured from buildCategories.
     */
    private static class FixedWingSettingsBuilder implements ISettingsBuilder<FixedWingModel, LocalSettingsModel, SkyControllerModel> {

        @NonNull
        @Override
        public List<SettingsCategory<FixedWingModel, LocalSettingsModel>> buildCategories(@NonNull Context context,
                                                                                          @NonNull final FixedWingModel model,
                                                                                          @NonNull LocalSettingsModel settingsModel,
                                                                                          @Nullable SkyControllerModel remoteModel,
                                                                                          @Nullable RelativePositionController relativePositionController) {
            final Resources res = context.getResources();
            final List<SettingsEntry<?, ?, FixedWingModel, LocalSettingsModel>> entries = new ArrayList<>();
            // Max altitude entry: readValue returns the drone's DoubleBoundedState, and sendValue
            // narrows the chosen Double to a float for setMaxAltitude, so any precision beyond a
            // float is rounded away.
            entries.add(new BoundedStateSettingsEntry<FixedWingModel, LocalSettingsModel>(
                    res.getString(R.string.settings_max_altitude), res.getString(R.string.meter_unit), 1, false) {
                @Override
                protected DoubleBoundedState readValue(@NonNull FixedWingModel drone, @NonNull LocalSettingsModel settings) {
                    return drone.getMaxAltitudeState();
                }

                @Override
                public void sendValue(@NonNull Double value) {
                    model.setMaxAltitude(value.floatValue());
                }
            });
            // Max distance works the same way as max altitude, using getMaxDistanceState and
            // setMaxDistance.
            entries.add(new BoundedStateSettingsEntry<FixedWingModel, LocalSettingsModel>(
                    res.getString(R.string.settings_max_distance), res.getString(R.string.meter_unit), 1, false) {
                @Override
                protected DoubleBoundedState readValue(@NonNull FixedWingModel drone, @NonNull LocalSettingsModel settings) {
                    return drone.getMaxDistanceState();
                }

                @Override
                public void sendValue(@NonNull Double value) {
                    model.setMaxDistance(value.floatValue());
                }
            });
            final List<SettingsCategory<FixedWingModel, LocalSettingsModel>> categories = new ArrayList<>();
            // Both entries go into one safety category, so CATEGORY_SAFETY is the only category id
            // this builder provides.
            categories.add(new SettingsCategory<>(SettingsCategory.CATEGORY_SAFETY, R.drawable.selector_settings_safety,
                    res.getString(R.string.settings_safety), res.getString(R.string.settings_safety_description), entries));
            return categories;
        }

        @Override
        public boolean isFpvEnabled(@NonNull Context context, @NonNull FixedWingModel model,
                                    @NonNull LocalSettingsModel settingsModel, @Nullable SkyControllerModel remoteModel) {
            // Returns false regardless of the models passed in.
            return false;
        }
    }
}
