/*
 * Shows a delete-account button and a progress bar that replaces it while the deletion runs. The
 * button asks the shared ProfileEditController to show a confirmation dialog tagged
 * REQUEST_DELETE. The page holds no profile fields, so setData and updateEditedProfile do nothing,
 * and its display changes only through notifyChanged.
 */
package com.renrinix.freeflight.academy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

/**
 * Lint's ViewConstructor check is suppressed because the only constructor also needs the
 * controller. The view must therefore be built in code, not inflated from a layout.
 */
@SuppressLint("ViewConstructor")
public class ProfileEditPage7View extends FrameLayout implements ProfileEditActivity.ProfileEditView {

    @NonNull
    private final ProfileEditController mController;

    @NonNull
    private final Button mDeleteButton;
    @NonNull
    private final ProgressBar mDeleteProgress;

    public ProfileEditPage7View(@NonNull Context context, @NonNull final ProfileEditController controller) {
        super(context);
        this.mController = controller;

        inflate(context, R.layout.activity_profile_edit_page7, this);
        FontUtils.applyFont(context, this);

        mDeleteButton = (Button) findViewById(R.id.button_delete);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.showDialog(
                        R.string.profile_edit_delete_account_button,
                        R.string.profile_edit_delete_account_question,
                        true,
                        true,
                        ProfileEditController.REQUEST_DELETE);
            }
        });
        mDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete);
    }

    @Override
    public void setData(@Nullable ARAcademyProfile profile) {

    }

    @Override
    public void updateEditedProfile(@Nullable ARAcademyProfile profile) {

    }

    @Override
    public void notifyChanged(@NonNull final ProfileEditController.State state) {
        // Each widget appears only in its own state: the button in STATE_DEFAULT and the progress
        // bar in STATE_DELETING. Any other state hides both.
        mDeleteButton.setVisibility(state == ProfileEditController.State.STATE_DEFAULT ? VISIBLE : GONE);
        mDeleteProgress.setVisibility(state == ProfileEditController.State.STATE_DELETING ? VISIBLE : GONE);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void applyUiTheme(@NonNull ProductColor productColor) {
        productColor.apply(mDeleteButton);
    }
}
