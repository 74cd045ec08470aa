/*
 * Edits a profile's three gaming-network account names, each held in a plain text field. setData
 * copies them in and skips a null profile. updateEditedProfile writes all three back from the
 * current field text, so a cleared field stores an empty string.
 */
package com.renrinix.freeflight.academy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

public class ProfileEditPage4View extends FrameLayout implements ProfileEditActivity.ProfileEditView {

    private final EditText mPsn;
    private final EditText mSteam;
    private final EditText mXboxLive;

    public ProfileEditPage4View(@NonNull final Context context) {
        super(context);

        inflate(context, R.layout.activity_profile_edit_page4, this);
        FontUtils.applyFont(context, this);

        mPsn = (EditText) findViewById(R.id.edit_psn);
        mSteam = (EditText) findViewById(R.id.edit_steam);
        mXboxLive = (EditText) findViewById(R.id.edit_xboxlive);
    }

    @Override
    public void setData(@Nullable ARAcademyProfile profile) {
        if (profile == null) {
            return;
        }

        if ((mPsn != null) && (mSteam != null) && (mXboxLive != null)) {
            mPsn.setText(profile.getPsn());
            mSteam.setText(profile.getSteam());
            mXboxLive.setText(profile.getXboxLive());
        }
    }

    /**
     * Every field is written back on every call, whether or not the user changed it.
     */
    @Override
    public void updateEditedProfile(@Nullable ARAcademyProfile profile) {
        if (profile != null) {
            if (mPsn != null) {
                profile.setPsn(mPsn.getText().toString());
            }
            if (mSteam != null) {
                profile.setSteam(mSteam.getText().toString());
            }
            if (mXboxLive != null) {
                profile.setXboxLive(mXboxLive.getText().toString());
            }
        }
    }

    /**
     * This page reacts to no controller state and holds nothing to release, so both callbacks are
     * empty.
     */
    @Override
    public void notifyChanged(@NonNull final ProfileEditController.State state) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void applyUiTheme(@NonNull ProductColor productColor) {
        productColor.apply(mPsn);
        productColor.apply(mSteam);
        productColor.apply(mXboxLive);
    }
}
