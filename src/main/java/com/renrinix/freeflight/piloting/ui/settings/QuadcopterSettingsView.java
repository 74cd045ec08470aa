/*
 * Settings screen for quadcopter drones. It inflates a category list and an entry recycler, then
 * hands them to a SettingsViewController created in initController with a builder chosen by model
 * type. show makes the view visible, initialises the controller and tints the info bar. update
 * forwards to the controller, and onDestroy releases the controller so that the next
 * initController builds a new one. The selected category survives save and restore through
 * SavedState.
 */
package com.renrinix.freeflight.piloting.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.settings.BebopSettingsBuilder;
import com.renrinix.freeflight.settings.ChimeraSettingsBuilder;
import com.renrinix.freeflight.settings.QuadcopterSettingsBuilder;
import com.renrinix.freeflight.settings.SettingsViewController;
import com.renrinix.freeflight.settings.view.QuadcopterSettingsViewHolderFactory;
import com.renrinix.freeflight.util.AlphaColorer;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.view.CustomRecyclerView;

public class QuadcopterSettingsView extends SettingsView<QuadcopterModel, LocalSettingsModel, SkyControllerModel> implements IBarDisplayer {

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

    /**
     * Null until the first initController and again after onDestroy; every use outside
     * initController checks for null.
     */
    @Nullable
    private SettingsViewController<QuadcopterModel, LocalSettingsModel, SkyControllerModel> mSettingsViewController;

    public QuadcopterSettingsView(final Context context) {
        this(context, null);
    }

    public QuadcopterSettingsView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuadcopterSettingsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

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
            public void onClick(final View v) {
                // The back-listener field is inherited, and a click does nothing while it is null.
                if(mOnBackButtonClickListener != null) {
                    mOnBackButtonClickListener.onBackButtonClick();
                }
            }
        });

        // The entry list uses a vertical CustomLayoutManager, and setHasFixedSize tells the
        // recycler that its own size does not change with the list contents.
        mSettingsEntryRecyclerView.setHasFixedSize(true);
        CustomRecyclerView.CustomLayoutManager layoutManager = new CustomRecyclerView.CustomLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mSettingsEntryRecyclerView.setLayoutManager(layoutManager);

        fixPreLollipopTheme(context);

        // Fonts are skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            FontUtils.applyFont(context, mTitleView);
            FontUtils.applyFont(context, mHelpTextView);
            FontUtils.applyFont(context, mResetTextView);
            FontUtils.applyFont(context, mInfoBarTextView);
        }
    }

    @Override
    public void show(@NonNull QuadcopterModel model, @NonNull LocalSettingsModel localSettingsModel, @Nullable SkyControllerModel remoteControllerModel, @Nullable RelativePositionController relativePositionController, @NonNull ProductColor productColor, final int category) {
        setVisibility(View.VISIBLE);

        initController(model, localSettingsModel, remoteControllerModel, relativePositionController, category);
        // An alpha of 200 out of 255 makes the product's main colour about 78% opaque behind the
        // info text.
        mInfoBarTextView.setBackgroundColor(AlphaColorer.setColorAlpha(productColor.getProductMainColor(), 200));
    }

    protected QuadcopterSettingsBuilder createSettingsBuilder(DroneModel model) {
        // A BebopModel gets a BebopSettingsBuilder, and every other model gets a
        // ChimeraSettingsBuilder.
        return (model instanceof BebopModel) ? new BebopSettingsBuilder() : new ChimeraSettingsBuilder();
    }

    @Override
    public void initController(@NonNull QuadcopterModel model, @NonNull LocalSettingsModel localSettingsModel, @Nullable SkyControllerModel remoteControllerModel, @Nullable RelativePositionController relativePositionController, final int category) {
        // The controller is built only once. Later calls ignore the new models and position
        // controller and only reselect the category and refresh, until onDestroy clears the
        // controller.
        if(mSettingsViewController == null) {
            final QuadcopterSettingsBuilder settingsBuilder = createSettingsBuilder(model);
            mSettingsViewController = new SettingsViewController<>(getContext(),
                    model,
                    localSettingsModel,
                    remoteControllerModel,
                    settingsBuilder,
                    new QuadcopterSettingsViewHolderFactory(),
                    mTitleView,
                    mResetTextView,
                    mSettingsCategoryListView,
                    mSettingsEntryRecyclerView,
                    relativePositionController);
        }

        mSettingsViewController.setSelectedCategoryById(category);

        mSettingsViewController.update();
    }

    @Override
    public void update() {
        if(mSettingsViewController!=null) {
            mSettingsViewController.update();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // State that is not a SavedState of this view goes to the superclass unchanged.
        if(!(state instanceof QuadcopterSettingsView.SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            final QuadcopterSettingsView.SavedState ss = (QuadcopterSettingsView.SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // If the controller has not been created yet, the saved category is dropped.
            if(mSettingsViewController!=null) {
                mSettingsViewController.setSelectedCategory(ss.selectedCategory);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final QuadcopterSettingsView.SavedState ss = new QuadcopterSettingsView.SavedState(superState);
        if(mSettingsViewController!=null) {
            // Without a controller the saved category stays at its default of -1.
            ss.selectedCategory = mSettingsViewController.getSelectedCategory();
        }
        return ss;
    }

    private static class SavedState extends BaseSavedState {

        /**
         * Creator the framework uses to rebuild SavedState from a Parcel during restore.
         */
        public static final Creator<SavedState> CREATOR = new Creator<QuadcopterSettingsView.SavedState>() {

            public QuadcopterSettingsView.SavedState createFromParcel(final Parcel in) {
                return new QuadcopterSettingsView.SavedState(in);
            }

            public QuadcopterSettingsView.SavedState[] newArray(final int size) {
                return new QuadcopterSettingsView.SavedState[size];
            }

        };

        private int selectedCategory = -1;

        private SavedState(final Parcel in) {
            super(in);
            // The read order must match writeToParcel: the superclass data first, then this int.
            selectedCategory = in.readInt();
        }

        SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedCategory);
        }

    }

    @Override
    public void onDestroy() {
        if(mSettingsViewController != null) {
            // After this, update and the category save and restore do nothing until initController
            // builds a new controller.
            mSettingsViewController.onDestroy();
            mSettingsViewController = null;
        }
    }

    private void fixPreLollipopTheme(@NonNull final Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = mBackButton.getDrawable();
            mBackButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context, drawable));
        }
    }

    @Override
    public void showBar(@Nullable String info) {
        // A null or empty string hides the bar, and any other text is shown in it.
        if(TextUtils.isEmpty(info)) {
            mInfoBarTextView.setVisibility(GONE);
        } else {
            mInfoBarTextView.setText(info);
            mInfoBarTextView.setVisibility(VISIBLE);
        }
    }

}
