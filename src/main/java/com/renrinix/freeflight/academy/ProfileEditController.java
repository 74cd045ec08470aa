package com.renrinix.freeflight.academy;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyEmail;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.myparrot.MyParrotManager;

/**
 * This class keeps profile data & avatar between the Activity is being destroyed/recreated.
 */
public class ProfileEditController extends Fragment implements ProfileEditDialogFragment.OnClickListener {
    /**
     * Log tag, also used by the nested AcademyListener for save errors.
     */
    private static final String TAG = "ProfileEditController";
    /**
     * One fragment-manager tag for every dialog shown here, so showDialog can find and replace the
     * previous one.
     */
    private static final String TAG_DIALOG = "dialog";

    /**
     * Request code of the success dialog; onDialogClick finishes the activity when any of its
     * buttons is pressed.
     */
    public static final int REQUEST_UPDATE_OK = 3;

    /**
     * Request code of the delete confirmation dialog; only its positive button starts the
     * deletion.
     */
    public static final int REQUEST_DELETE = 2;

    /**
     * The user state enumeration.
     */
    public enum State {
        /**
         * Nothing happen, just displaying the user profile details.
         */
        STATE_DEFAULT,

        /**
         * Profile edition is done: avatar, email, etc. are wrote on the server.
         */
        STATE_SAVING,

        /**
         * Profile edition is canceled: everything in the current request is finished, but no other will be accepted.
         */
        STATE_CANCELING,

        /**
         * Profile is being deleted.
         */
        STATE_DELETING,
    }

    /**
     * The profile edition state interface.
     */
    public interface StateListener {

        /**
         * Called when the state changes.
         *
         * @param state The new state.
         */
        void onStateChanged(@NonNull State state);

    }

    /**
     * Kept so that a listener registering later, such as a view rebuilt after recreation, is told
     * the current state at once.
     */
    @NonNull
    private State mState = State.STATE_DEFAULT;

    @Nullable
    private StateListener mStateListener;

    @Nullable
    private ARAcademyProfile mEditedProfile;

    @Nullable
    private RoundedBitmapDrawable mAvatar;

    /**
     * Non-null only after the user picked a new picture; save() uploads the avatar first only in
     * that case.
     */
    @Nullable
    private String mAvatarPicturePath;

    /**
     * Keep a reference of the application academy manager.
     */
    private AcademyManager mAcademyManager;

    private MyParrotManager mMyParrotManager;

    /**
     * Tells if the profile edition was canceled by the user.
     */
    private boolean mSaveProfileCanceled;

    /**
     * Academy avatar update listener.
     */
    private final AcademyManager.AcademyRequestListener mAvatarUpdateListener =
            new AcademyListener(this, AcademyListener.TYPE_AVATAR_UPDATE);

    /**
     * Academy email update listener.
     */
    private final AcademyManager.AcademyRequestListener mEmailUpdateListener =
            new AcademyListener(this, AcademyListener.TYPE_EMAIL_UPDATE);

    /**
     * Academy profile update listener.
     */
    private final AcademyManager.AcademyRequestListener mProfileUpdateListener =
            new AcademyListener(this, AcademyListener.TYPE_PROFILE_UPDATE);

    /**
     * Academy profile delete listener.
     */
    private final AcademyManager.AcademyRequestListener mProfileDeleteListener =
            new AcademyListener(this, AcademyListener.TYPE_PROFILE_DELETE);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across activity recreation, so the edited profile, avatar, picture path and
        // state survive, and the pending request listeners still reach this same instance.
        setRetainInstance(true);

        final CoreManager coreManager = CoreManager.getInstance();
        mAcademyManager = coreManager.getAcademyManager();
        mMyParrotManager = coreManager.getMyParrotManager();
        if (mAcademyManager.getProfile() != null) {
            // Edits go to a clone so the manager's profile stays the untouched baseline. saveEmail
            // compares emails against it and updateProfile receives it as the original. If the
            // manager has no profile, mEditedProfile stays null and saveProfile sends no request
            // but ends the save.
            mEditedProfile = (ARAcademyProfile) mAcademyManager.getProfile().clone();
        }
    }

    /**
     * Get the current edited profile.
     *
     * @return The profile currently edited.
     */
    @Nullable
    public ARAcademyProfile getEditedProfile() {
        return mEditedProfile;
    }

    public void setAvatarPicturePath(@Nullable final String avatarPicturePath) {
        mAvatarPicturePath = avatarPicturePath;
    }

    @Nullable
    public RoundedBitmapDrawable getAvatar() {
        return mAvatar;
    }

    public void setAvatar(@Nullable RoundedBitmapDrawable avatar) {
        mAvatar = avatar;
    }

    /**
     * Trigger a save action from the current activity/view.
     * The profile is checked, if it's valid, the save starts. Else, a dialog is displayed
     * to warn the user.
     */
    public void save() {
        // Save runs as a chain: avatar upload, then email, then profile, each step started by the
        // success callback of the previous one. When validation fails, an error dialog is shown
        // and the state is not changed.
        if (isEditedProfileValid()) {
            // Cleared here so a cancel from an earlier save does not stop this one.
            mSaveProfileCanceled = false;
            notifyChanged(State.STATE_SAVING);
            if (mAvatarPicturePath != null) {
                //  Only update the avatar if the user has changed his profile picture.
                //  If the avatar is updated, then the listener onAvatarUpdateSuccess() continue
                //  the action by calling saveEmail().
                mAcademyManager.updateAvatar(mAvatarPicturePath, mAvatarUpdateListener);
            } else {
                //  Avatar isn't changed.
                saveEmail();
            }
        }
    }

    /**
     * Cancel current save (or prevent the edited profile edition if it wasn't called yet) and confirm
     * that the result of the request should be ignored.
     */
    public void cancelSaving() {
        // No request in flight is aborted. saveEmail and saveProfile check this flag when they
        // start, and they put the state back to STATE_DEFAULT instead of sending the next request.
        mSaveProfileCanceled = true;
        notifyChanged(State.STATE_CANCELING);
    }

    /**
     * Check current edited profile.
     * Fields are valid if:
     * - There's no edited profile
     * - Email field is empty
     * - Email field contains a valid email
     * - Website field is empty
     * - Website contains a valid URL
     *
     * @return <code>true</code> if the profile is correct, <code>false</code> otherwise.
     */
    private boolean isEditedProfileValid() {
        // A null profile counts as valid. Null or empty email and website are accepted because
        // both are optional; only non-empty values are matched against the Patterns.
        if (mEditedProfile != null) {
            if (mEditedProfile.getUser() != null
                    && mEditedProfile.getUser().getEmail() != null
                    && !mEditedProfile.getUser().getEmail().isEmpty()
                    && !Patterns.EMAIL_ADDRESS.matcher(mEditedProfile.getUser().getEmail()).matches()) {
                showErrorDialog(R.string.profile_edit_registration_title,
                        R.string.profile_edit_invalid_email);
                return false;
            }
            if (mEditedProfile.getWebsite() != null
                    && !mEditedProfile.getWebsite().isEmpty()
                    && !Patterns.WEB_URL.matcher(mEditedProfile.getWebsite()).matches()) {
                showErrorDialog(R.string.profile_edit_registration_title,
                        R.string.profile_edit_invalid_website);
                return false;
            }
        }
        return true;
    }

    /**
     * Save the email.
     * If the email has been updated, add a ARAcademyEmail object and call the email request.
     * If the email request has succeeded, the email listener continues the action by
     * calling saveProfile().
     * If the email hasn't been updated, the profile is saved directly.
     */
    private void saveEmail() {
        // This can run from the avatar success callback, so a cancel made during the upload stops
        // the chain here.
        if (mSaveProfileCanceled) {
            notifyChanged(State.STATE_DEFAULT);
        } else {
            final ARAcademyEmail email;
            final ARAcademyProfile originProfile = mAcademyManager.getProfile();
            // The email request is sent only when both profiles have a user and the email text
            // differs. TextUtils.equals treats two nulls as equal, so null versus null is no
            // change.
            if (originProfile != null
                    && originProfile.getUser() != null
                    && mEditedProfile != null
                    && mEditedProfile.getUser() != null
                    && !TextUtils.equals(originProfile.getUser().getEmail(), mEditedProfile.getUser().getEmail())) {
                final String newEmail = mEditedProfile.getUser().getEmail();
                if (!TextUtils.isEmpty(newEmail)) {
                    //  There's an email: creates a new object.
                    email = new ARAcademyEmail();
                    email.setEmail(newEmail);
                } else {
                    //  There's no email, but it's not an error (it's optional): keep the original
                    //  one, profile will be updated anyway.
                    mEditedProfile.getUser().setEmail(originProfile.getUser().getEmail());
                    // The original email was put back into the edited profile, so the profile
                    // update below does not see an emptied email.
                    email = null;
                }
            } else {
                email = null;
            }

            //  Do request only if an email exists.
            if (email != null) {
                // On success the email listener continues with saveProfile().
                mAcademyManager.updateEmail(email, mEmailUpdateListener);
            } else {
                saveProfile();
            }
        }
    }

    /**
     * Save the profile.
     * Request the update profile with the edited profile, taking into account the changed fields
     * from the original profile. If the profile update has succeeded, the listener
     * onProfileUpdateSuccess() terminate the action by finishing saving.
     */
    private void saveProfile() {
        // This can run from the email success callback, so a cancel made during the email request
        // stops the chain here; with no profile to send, the save ends here too.
        if (mSaveProfileCanceled || mEditedProfile == null) {
            notifyChanged(State.STATE_DEFAULT);
        } else {
            // The manager's profile is still the pre-save one at this point, because setProfile is
            // called only in onProfileUpdateSuccess.
            mAcademyManager.updateProfile(mEditedProfile, mAcademyManager.getProfile(), mProfileUpdateListener);
        }
    }

    /**
     * When avatar update succeeded, call the next step:
     * Save the new avatar in the academy manager, then call email update action.
     */
    private void onAvatarUpdateSuccess() {
        //  Save the new avatar in the academy manager cache.
        mAcademyManager.setAvatar(mAvatar);
        //  Continue operation with saving email.
        saveEmail();
    }

    /**
     * When profile update succeeded, stop the saving by managing saving result:
     * - Set the edited profile as new owner profile in the academy manager.
     * - Show a success dialog.
     * Also remove the pending state flags, prevent waiting for the dialog to be closed.
     */
    private void onProfileUpdateSuccess() {
        //  Save the edited profile in the academy manager as new profile.
        mAcademyManager.setProfile(mEditedProfile);

        //  Remove pending state flags.
        notifyChanged(State.STATE_DEFAULT);

        //  Show the success dialog, the activity is finished when it's clicked.
        showDialog(R.string.profile_edit_registration_title, R.string.profile_edit_registration_success,
                true, false, REQUEST_UPDATE_OK);

    }

    /**
     * When profile delete succeeded, finish the user activity with a specific result code:
     * - Clear the current edited profile.
     * - Disconnect user.
     * - Return activity to the caller by setting a RESULT_FIRST_USER result.
     */
    private void onProfileDeleteSuccess() {
        //  Remove the edited profile.
        mEditedProfile = null;
        //  Destroy the session.
        mMyParrotManager.disconnect();
        //  Finish activity.
        final Activity activity = getActivity();
        // The response can arrive while the fragment is detached during recreation; then no
        // activity is finished.
        if (activity != null) {
            // RESULT_FIRST_USER tells the caller that the profile was deleted, not just edited.
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        }
    }

    /**
     * Display an error dialog.
     *
     * @param title   The dialog title resource id.
     * @param message The dialog message resource id.
     */
    public void showErrorDialog(@StringRes final int title, @StringRes final int message) {
        // Request code 0 matches no case in onDialogClick, so pressing OK only closes the dialog.
        showDialog(title, message, true, false, 0);
    }

    /**
     * Display a dialog using resources id.
     *
     * @param title             The dialog title resource id.
     * @param message           The dialog message resource id.
     * @param displayOkButton   Does the dialog display an OK button?
     * @param displayCancelButton Does the dialog display a Cancel button?
     * @param requestCode       The request code, used to identify the dialog on the on dialog click implementations.
     */
    public void showDialog(@StringRes final int title, @StringRes final int message,
                           final boolean displayOkButton, final boolean displayCancelButton, final int requestCode) {
        // getString and the fragment manager need an attached activity. A response arriving while
        // the fragment is detached shows no dialog.
        if (isAdded()) {
            // A resource id of 0 means no text; a null title or message is left unset on the
            // dialog.
            final String titleStr = title != 0 ? getString(title) : null;
            final String messageStr = message != 0 ? getString(message) : null;

            //  Add a dialog using a string message.
            showDialog(titleStr, messageStr, displayOkButton, displayCancelButton, requestCode);
        }
    }

    /**
     * Display a dialog using strings.
     *
     * @param title             The dialog title.
     * @param message           The dialog message.
     * @param displayOkButton     Does the dialog display an OK button?
     * @param displayCancelButton Does the dialog display a Cancel button?
     * @param requestCode       The request code, used to identify the dialog on the on dialog click implementations.
     */
    public void showDialog(@Nullable final String title, @Nullable final String message,
                           final boolean displayOkButton, final boolean displayCancelButton, final int requestCode) {
        if (isAdded()) {
            //  Don't add more than one dialog at a time.
            DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG);
            if (fragment != null) {
                fragment.dismiss();
            }

            //  Add a dialog.
            fragment = ProfileEditDialogFragment.newInstance(title, message, displayOkButton,
                    displayCancelButton, requestCode);
            // The target fragment routes button clicks back to onDialogClick on this retained
            // instance rather than to the activity.
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), TAG_DIALOG);
        }
    }

    @Override
    public void onDialogClick(final int requestCode, final int which) {
        // Other request codes, including 0 from error dialogs, are ignored.
        switch (requestCode) {
            case REQUEST_UPDATE_OK:
                //  Update has been done, finish activity.
                getActivity().finish();
                break;
            case REQUEST_DELETE:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    notifyChanged(State.STATE_DELETING);
                    mAcademyManager.deleteProfile(mProfileDeleteListener);
                }
                break;
        }
    }

    /**
     * Notify listener about state change.
     *
     * @param state The new state.
     */
    private void notifyChanged(@NonNull final State state) {
        // The state is stored before the listener is called, so registerListener can replay the
        // latest value.
        mState = state;
        if (mStateListener != null) {
            mStateListener.onStateChanged(state);
        }
    }

    /**
     * Register a state listener.
     *
     * @param listener Will be notified when state changes.
     */
    public void registerListener(@NonNull final StateListener listener) {
        // Only one listener is held; registering replaces the previous one and immediately reports
        // the current state.
        mStateListener = listener;
        notifyChanged(mState);
    }

    /**
     * Unregister a state listener.
     *
     * @param listener Will no longer be notified when state changes.
     */
    public void unregisterListener(@NonNull final StateListener listener) {
        // Cleared only if it is the same listener, so a stale view unregistering after a new one
        // has registered does not remove the new one.
        if (mStateListener == listener) {
            mStateListener = null;
        }
    }

    /**
     * Type content listener.
     */
    private static class AcademyListener extends AcademyManager.AcademyRequestListener<ProfileEditController, Object> {

        /**
         * Each type selects which step of the save or delete chain runs when the response arrives.
         */
        public static final int TYPE_AVATAR_UPDATE = 0;
        public static final int TYPE_EMAIL_UPDATE = 1;
        public static final int TYPE_PROFILE_UPDATE = 2;
        public static final int TYPE_PROFILE_DELETE = 3;

        /**
         * The request type, defined by TYPE-Constants.
         */
        private final int mType;

        public AcademyListener(@NonNull final ProfileEditController controller, final int type) {
            // The base class keeps the controller in mWeakReference, which is read back in the
            // callbacks below.
            super(controller);

            mType = type;
        }

        @Override
        public void onSuccess(@Nullable final Object result) {
            // Null when the controller is gone; the response is then dropped.
            final ProfileEditController controller = mWeakReference.get();
            if (controller != null) {
                switch (mType) {
                    case TYPE_AVATAR_UPDATE:
                        controller.onAvatarUpdateSuccess();
                        break;
                    case TYPE_EMAIL_UPDATE:
                        // Email success continues the chain; saveProfile checks the cancel flag
                        // first.
                        controller.saveProfile();
                        break;
                    case TYPE_PROFILE_UPDATE:
                        controller.onProfileUpdateSuccess();
                        break;
                    case TYPE_PROFILE_DELETE:
                        controller.onProfileDeleteSuccess();
                        break;
                }
            }
        }

        @Override
        public void onError(@NonNull final ARACADEMY_ERROR_ENUM error, @Nullable final Object extra) {
            final ProfileEditController controller = mWeakReference.get();
            if (controller != null) {
                switch (mType) {
                    case TYPE_AVATAR_UPDATE:
                    case TYPE_EMAIL_UPDATE:
                    // A failure at any step of the save ends the chain: the state returns to
                    // STATE_DEFAULT and no later step is started.
                    case TYPE_PROFILE_UPDATE: {
                        Log.e(TAG, "Error saving profile: " + error);
                        controller.notifyChanged(State.STATE_DEFAULT);
                        controller.showErrorDialog(R.string.profile_edit_registration_title, R.string.error);
                        break;
                    }
                    case TYPE_PROFILE_DELETE:
                        controller.notifyChanged(State.STATE_DEFAULT);
                        controller.showErrorDialog(R.string.error, R.string.profile_edit_academy_error);
                        break;
                }
            }
        }
    }
}
