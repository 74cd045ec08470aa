/*
 * Builds the profile edition from six page views that all read and write one edited profile held
 * by a ProfileEditController fragment. The controller is looked up by tag before one is created,
 * so a recreated activity finds the one it already has and its pages are filled from its edited
 * profile. Save makes every page write its fields into that profile before the controller saves
 * it, and the controller's state changes then drive the progress view, the save button and each
 * page. Pages that start other activities get their results through a listener map keyed by
 * request code.
 */
package com.renrinix.freeflight.academy;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the pilot's profile through its pages; the retained {@link ProfileEditController} does
 * the saving and the account deletion. A deleted account ends it with RESULT_FIRST_USER.
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * A page of the profile edition.
     */
    public interface ProfileEditView {
        void setData(@Nullable ARAcademyProfile profile);

        void updateEditedProfile(@Nullable ARAcademyProfile profile);

        void notifyChanged(@NonNull ProfileEditController.State state);

        void destroy();

        void applyUiTheme(@NonNull ProductColor productColor);
    }

    /**
     * Gets the result of an activity a page started.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    private static final String TAG_CONTROLLER = "ProfileEditController";

    private ProfileEditController mController;
    /**
     * The order of this list is the order pages are added to the layout and asked to update the
     * profile.
     */
    private final List<ProfileEditView> mPages = new ArrayList<>();
    /**
     * One listener per request code; a later request with the same code replaces the earlier
     * listener.
     */
    private final SparseArray<ActivityResultListener> mResultListeners = new SparseArray<>();
    /**
     * Last state the controller reported; onBackPressed reads it to choose between cancelling a
     * save and leaving.
     */
    private ProfileEditController.State mState = ProfileEditController.State.STATE_DEFAULT;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        final FragmentManager fragmentManager = getFragmentManager();
        mController = (ProfileEditController) fragmentManager.findFragmentByTag(TAG_CONTROLLER);
        if (mController == null) {
            mController = new ProfileEditController();
            fragmentManager.beginTransaction().add(mController, TAG_CONTROLLER).commit();
            // Runs the add now, so the controller is attached before the pages below are given it.
            fragmentManager.executePendingTransactions();
        }

        mPages.add(new ProfileEditPage1View(this, mController));
        mPages.add(new ProfileEditPage2View(this));
        mPages.add(new ProfileEditPage3View(this));
        mPages.add(new ProfileEditPage4View(this));
        mPages.add(new ProfileEditPage6View(this));
        mPages.add(new ProfileEditPage7View(this, mController));

        final ViewGroup pagesLayout = (ViewGroup) findViewById(R.id.layout_pages);
        final ProductColor productColor = new ProductColor(this);
        for (ProfileEditView page : mPages) {
            page.setData(mController.getEditedProfile());
            page.applyUiTheme(productColor);
            // Each page must also be a View, as this cast needs.
            pagesLayout.addView((View) page);
        }

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ProfileEditView page : mPages) {
                    // Every page writes into the same profile object before save() runs.
                    page.updateEditedProfile(mController.getEditedProfile());
                }
                mController.save();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Registered only after the pages exist, as the state listener walks mPages.
        mController.registerListener(mStateListener);
    }

    @Override
    public void onBackPressed() {
        // While saving, both back and the cancel button stop the save instead of leaving, and the
        // screen stays open.
        if (mState == ProfileEditController.State.STATE_SAVING) {
            mController.cancelSaving();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first, so no state change reaches pages that are being
        // destroyed.
        mController.unregisterListener(mStateListener);
        for (ProfileEditView page : mPages) {
            page.destroy();
        }
        super.onDestroy();
    }

    public void startActivityForResult(@NonNull Intent intent, int requestCode, @NonNull ActivityResultListener listener) {
        mResultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ActivityResultListener listener = mResultListeners.get(requestCode);
        if (listener != null) {
            // The listener is removed before it is called, so it hears one result only; codes with
            // no listener are left to the superclass call above.
            mResultListeners.remove(requestCode);
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final ProfileEditController.StateListener mStateListener = new ProfileEditController.StateListener() {
        @Override
        public void onStateChanged(@NonNull ProfileEditController.State state) {
            mState = state;
            // Any state but the default counts as busy: the progress shows and save stays disabled
            // until the controller returns to the default state.
            final boolean busy = state != ProfileEditController.State.STATE_DEFAULT;
            findViewById(R.id.progress_saving).setVisibility(busy ? View.VISIBLE : View.GONE);
            findViewById(R.id.button_save).setEnabled(!busy);
            for (ProfileEditView page : mPages) {
                page.notifyChanged(state);
            }
        }
    };
}
