/*
 * Hosts the thermal settings screen: a category list, an entry list, a title, reset and help
 * texts, an info bar and a back button, all inflated from one layout in the constructor. The
 * SettingsViewController that fills the lists is created lazily on the first initController call
 * and reused until onDestroy clears it, so show or initController must run before update has any
 * effect. Instance state keeps only the selected category, written through SavedState and
 * reapplied on restore when a controller exists. The info bar is driven separately through
 * showBar.
 */
package com.renrinix.freeflight.thermal.ui.settings;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.settings.IBarDisplayer;
import com.renrinix.freeflight.piloting.ui.settings.SettingsView;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.settings.BebopThermalOnlySettingsBuilder;
import com.renrinix.freeflight.settings.SettingsViewController;
import com.renrinix.freeflight.settings.view.BebopThermalSettingsViewHolderFactory;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.util.AlphaColorer;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.view.CustomRecyclerView;

public class BebopThermalOnlySettingsView extends SettingsView<DroneModel, ThermalSettingsModel, SkyControllerModel>
        implements IBarDisplayer {

    /**
     * Null until the first initController call and again after onDestroy; every method that uses
     * it checks for null first.
     */
    @Nullable
    private SettingsViewController<DroneModel, ThermalSettingsModel, SkyControllerModel> mSettingsViewController;
    @NonNull
    private final ListView mSettingsCategoryListView;
    @NonNull
    private final CustomRecyclerView mSettingsEntryRecyclerView;
    @NonNull
    private final TextView mTitleView;
    @NonNull
    private final TextView mHelpTextView;
    @NonNull
    private final TextView mResetTextView;
    @NonNull
    private final TextView mInfoBarTextView;
    @NonNull
    private final ImageView mBackButton;

    public BebopThermalOnlySettingsView(Context context) {
        this(context, null);
    }

    public BebopThermalOnlySettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BebopThermalOnlySettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation has to come first: the findViewById calls below return children of this
        // layout, and every final view field depends on them.
        inflate(context, R.layout.settings_view, this);
        mSettingsCategoryListView = (ListView) findViewById(R.id.list_view_settings_category);
        mSettingsEntryRecyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view_entry_list);
        mTitleView = (TextView) findViewById(R.id.text_settings_title);
        mHelpTextView = (TextView) findViewById(R.id.text_help);
        mResetTextView = (TextView) findViewById(R.id.text_reset);
        mInfoBarTextView = (TextView) findViewById(R.id.text_info_bar);

        mBackButton = (ImageView) findViewById(R.id.image_back_button);
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is inherited; a click with no listener set does nothing.
                if (mOnBackButtonClickListener != null) {
                    mOnBackButtonClickListener.onBackButtonClick();
                }
            }
        });

        // setHasFixedSize tells the recycler that changes to its entries do not change its own
        // size; entries are laid out vertically by the custom layout manager.
        mSettingsEntryRecyclerView.setHasFixedSize(true);
        CustomRecyclerView.CustomLayoutManager layoutManager = new CustomRecyclerView.CustomLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mSettingsEntryRecyclerView.setLayoutManager(layoutManager);
        // Runs only after mBackButton is assigned, because it replaces that button's drawable.
        fixPreLollipopTheme(context);

        // Skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            FontUtils.applyFont(context, mTitleView);
            FontUtils.applyFont(context, mHelpTextView);
            FontUtils.applyFont(context, mResetTextView);
            FontUtils.applyFont(context, mInfoBarTextView);
        }
    }

    @Override
    public void show(@NonNull DroneModel model, @NonNull ThermalSettingsModel localSettingsModel, @Nullable SkyControllerModel remoteControllerModel,
                     @Nullable RelativePositionController relativePositionController, @NonNull ProductColor productColor, int category) {
        this.setVisibility(View.VISIBLE);
        this.initController(model, localSettingsModel, remoteControllerModel, relativePositionController, category);
        // Alpha 200 of 255 makes the info bar background about 78 percent opaque in the product's
        // main color.
        mInfoBarTextView.setBackgroundColor(AlphaColorer.setColorAlpha(productColor.getProductMainColor(), 200));
    }

    /**
     * The model is not used here; since the method is protected, a subclass can override it to
     * supply a different builder.
     */
    protected BebopThermalOnlySettingsBuilder createSettingsBuilder(DroneModel model) {
        return new BebopThermalOnlySettingsBuilder();
    }

    @Override
    public void initController(@NonNull DroneModel model, @NonNull ThermalSettingsModel localSettingsModel, @Nullable SkyControllerModel remoteControllerModel,
                               @Nullable RelativePositionController relativePositionController, int category) {
        // The controller is built only once; later calls keep the models and position controller
        // passed the first time and only change the selected category before refreshing.
        if (mSettingsViewController == null) {
            BebopThermalOnlySettingsBuilder settingsBuilder = createSettingsBuilder(model);
            mSettingsViewController = new SettingsViewController<>(getContext(),
                    model, localSettingsModel, remoteControllerModel, settingsBuilder,
                    new BebopThermalSettingsViewHolderFactory(),
                    mTitleView, mResetTextView, mSettingsCategoryListView, mSettingsEntryRecyclerView, relativePositionController);
        }
        mSettingsViewController.setSelectedCategoryById(category);
        mSettingsViewController.update();
    }

    @Override
    public void update() {
        // Before initController or after onDestroy there is nothing to refresh, so the call does
        // nothing.
        if (mSettingsViewController != null) {
            mSettingsViewController.update();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that was not produced by this view's onSaveInstanceState goes straight to the
        // superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // The saved category is applied only if the controller already exists when the state
            // is restored.
            if (mSettingsViewController != null) {
                mSettingsViewController.setSelectedCategory(ss.selectedCategory);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Without a controller, selectedCategory keeps its default of -1.
        if (mSettingsViewController != null) {
            ss.selectedCategory = mSettingsViewController.getSelectedCategory();
        }

        return ss;
    }

    /**
     * Parcels the superclass state followed by one int; the read in the Parcel constructor must
     * stay in the same order as writeToParcel.
     */
    private static class SavedState extends BaseSavedState {
        private int selectedCategory = -1;
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            selectedCategory = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedCategory);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field lets a later initController build a new controller.
        if (mSettingsViewController != null) {
            mSettingsViewController.onDestroy();
            mSettingsViewController = null;
        }
    }

    private void fixPreLollipopTheme(@NonNull Context context) {
        // Below API 21 the back icon is tinted by wrapping its drawable; on Lollipop and later it
        // is left as inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBackButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
                    mBackButton.getDrawable()));
        }
    }

    @Override
    public void showBar(@Nullable String info) {
        // TextUtils.isEmpty treats null and an empty string alike, so either one hides the bar
        // with GONE, which also frees its layout space.
        if (TextUtils.isEmpty(info)) {
            mInfoBarTextView.setVisibility(GONE);
        } else {
            mInfoBarTextView.setText(info);
            mInfoBarTextView.setVisibility(VISIBLE);
        }
    }
}
