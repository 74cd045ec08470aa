/*
 * Fills two profile views from AcademyManager while the screen is resumed, and offers the edit
 * screen and sign-out. Each change the academy reports reads the current profile into both views
 * and, when a profile exists, asks for the avatar and the pilot statistics, whose answers
 * ProfileListener hands to the about view. The edit screen is started for a result so that an
 * account deleted there closes this screen too. Sign-out disconnects the account and finishes.
 */
package com.renrinix.freeflight.academy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;

/**
 * Shows the signed-in pilot's profile: the about view (avatar, name, flight statistics) and the
 * personal details; opens the profile edition and signs out.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * A view of a profile, filled from the academy.
     */
    public interface ProfileView {
        /**
         * Called with the academy's current profile, which can be null when it has none.
         */
        void updateUserInfos(@Nullable ARAcademyProfile profile);

        void updateOtherUserInfos(@Nullable String username, @Nullable ARAcademyPilot pilot);
    }

    /**
     * Request code that ties the edit screen's result to onActivityResult.
     */
    private static final int REQUEST_EDIT = 1;

    private AcademyManager mAcademyManager;
    private ProfileAboutView mAboutView;
    private ProfileMyInfosView mMyInfosView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        mAcademyManager = CoreManager.getInstance().getAcademyManager();

        final ViewGroup content = (ViewGroup) findViewById(R.id.layout_profile_content);
        mAboutView = new ProfileAboutView(this);
        mMyInfosView = new ProfileMyInfosView(this);
        // The about view is added first, so it comes before the personal details in the content
        // layout.
        content.addView(mAboutView);
        content.addView(mMyInfosView);

        findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileActivity.this, ProfileEditActivity.class), REQUEST_EDIT);
            }
        });
        findViewById(R.id.button_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out disconnects the account and then closes this screen without waiting
                // for any academy answer.
                CoreManager.getInstance().getMyParrotManager().disconnect();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is fetched here: the views are filled only when the academy reports a change
        // while the listener is registered.
        mAcademyManager.registerListener(mAcademyListener);
    }

    @Override
    protected void onPause() {
        mAcademyManager.unregisterListener(mAcademyListener);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_FIRST_USER) {
            // the account was deleted
            finish();
        }
    }

    private final AcademyManager.Listener mAcademyListener = new AcademyManager.Listener() {
        @Override
        public void onChange() {
            final ARAcademyProfile profile = mAcademyManager.getProfile();
            mAboutView.updateUserInfos(profile);
            // Both views receive the profile even when it is null; the avatar and pilot requests
            // are made only when a profile exists.
            mMyInfosView.updateUserInfos(profile);
            if (profile != null) {
                // Two listeners of one class: false routes the answer to the avatar, true to the
                // pilot statistics.
                mAcademyManager.requestAvatar(new ProfileListener(ProfileActivity.this, false));
                mAcademyManager.requestPilot(new ProfileListener(ProfileActivity.this, true));
            }
        }
    };

    /**
     * Gives the avatar or the pilot statistics to the about view.
     */
    private static class ProfileListener extends AcademyManager.AcademyRequestListener<ProfileActivity, Object> {

        private final boolean mPilot;

        ProfileListener(@NonNull ProfileActivity activity, boolean pilot) {
            super(activity);
            mPilot = pilot;
        }

        @Override
        public void onSuccess(@Nullable Object result) {
            final ProfileActivity activity = mWeakReference.get();
            if (activity != null) {
                if (mPilot) {
                    // The result is cast to the type each request gives back; a result of another
                    // type would throw ClassCastException.
                    activity.mAboutView.updatePilotInfos((ARAcademyPilot) result);
                } else {
                    activity.mAboutView.updateAvatar((RoundedBitmapDrawable) result, true);
                }
            }
        }

        @Override
        public void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object extra) {
            final ProfileActivity activity = mWeakReference.get();
            // Only a failed avatar request changes the view, setting no avatar; a failed pilot
            // request leaves the statistics as they were.
            if (activity != null && !mPilot) {
                activity.mAboutView.updateAvatar(null, true);
            }
        }
    }
}
