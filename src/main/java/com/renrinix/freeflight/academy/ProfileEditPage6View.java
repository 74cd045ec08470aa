/*
 * Edits whether a profile's runs are public or private through a two-button radio group. The
 * profile's run-visibility flag decides which button is checked: true checks the public button and
 * false checks the private one.
 */
package com.renrinix.freeflight.academy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

public class ProfileEditPage6View extends FrameLayout implements ProfileEditActivity.ProfileEditView {

    private final RadioGroup mSharingRadioGroup;
    @NonNull
    private final RadioButton mSharingPublicRadioButton;
    @NonNull
    private final RadioButton mSharingPrivateRadioButton;

    public ProfileEditPage6View(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.activity_profile_edit_page6, this);
        FontUtils.applyFont(context, this);

        mSharingRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_sharing);
        mSharingPublicRadioButton = (RadioButton) findViewById(R.id.radio_sharing_public);
        mSharingPrivateRadioButton = (RadioButton) findViewById(R.id.radio_sharing_private);

        mSharingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    default:
                }
            }
        });
    }

    @Override
    public void setData(@Nullable ARAcademyProfile profile) {
        // A null profile keeps whichever button is currently checked.
        if (profile == null) {
            return;
        }

        if (mSharingRadioGroup != null) {
            final int checkedRadioButton = profile.getRunVisibility() ? R.id.radio_sharing_public : R.id.radio_sharing_private;
            mSharingRadioGroup.check(checkedRadioButton);
        }
    }

    @Override
    public void updateEditedProfile(@Nullable ARAcademyProfile profile) {
        if ((profile != null) && (mSharingRadioGroup != null)) {
            // Only the public button produces true. The private button, or no button checked (id
            // -1), stores false.
            profile.setRunVisibility(mSharingRadioGroup.getCheckedRadioButtonId() == R.id.radio_sharing_public);
        }
    }

    @Override
    public void notifyChanged(@NonNull final ProfileEditController.State state) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void applyUiTheme(@NonNull ProductColor productColor) {
        // Only the two buttons are themed; the radio group itself is not.
        productColor.apply(mSharingPrivateRadioButton);
        productColor.apply(mSharingPublicRadioButton);
    }
}
