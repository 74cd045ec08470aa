package com.renrinix.freeflight.academy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.R;

/**
 * Generic dialog fragment for the profile edit.
 */
public class ProfileEditDialogFragment extends DialogFragment {

    /**
     * Values travel in the arguments Bundle so they are restored when the framework recreates the
     * dialog fragment after a configuration change.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_HAS_POSITIVE_BUTTON = "hasPositiveButton";
    private static final String ARG_HAS_NEGATIVE_BUTTON = "hasNegativeButton";
    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * Will be used to alert the user.
     */
    @Nullable
    private AlertDialog mAlertViewDialog;

    /**
     * The dialog on click listener.
     */
    public interface OnClickListener {
        /**
         * Called when one of the dialog button is pressed.
         *
         * @param requestCode The request code of the dialog.
         * @param which       Which button has been clicked.
         */
        void onDialogClick(final int requestCode, final int which);
    }

    /**
     * Create a dialog with the specified title and message.
     * If the specified title or message is null, it is not set on the dialog.
     *
     * @param title                The title to display, if <code>null</code> it is ignored.
     * @param msg                  The message to display, if <code>null</code> it is ignored.
     * @param displayOkButton      Does the dialog display an OK button?
     * @param displayCancelButton Does the dialog display a Cancel button?
     * @param requestCode          The request code, used to identify the dialog on the on dialog click implementations.
     * @return The dialog fragment created.
     */
    @NonNull
    public static ProfileEditDialogFragment newInstance(@Nullable final String title, @Nullable final String msg,
                                                        final boolean displayOkButton, final boolean displayCancelButton,
                                                        final int requestCode) {
        // The values are passed as arguments, not as constructor parameters, because the framework
        // recreates DialogFragments through the no-argument constructor.
        final ProfileEditDialogFragment fragment = new ProfileEditDialogFragment();

        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, msg);
        args.putBoolean(ARG_HAS_POSITIVE_BUTTON, displayOkButton);
        args.putBoolean(ARG_HAS_NEGATIVE_BUTTON, displayCancelButton);
        args.putInt(ARG_REQUEST_CODE, requestCode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The dialog is rebuilt from the arguments every time it is created, including after
        // recreation.
        final Bundle args = getArguments();
        final String title = args.getString(ARG_TITLE);
        final String message = args.getString(ARG_MESSAGE);
        final boolean displayOkButton = args.getBoolean(ARG_HAS_POSITIVE_BUTTON);
        final boolean displayCancelButton = args.getBoolean(ARG_HAS_NEGATIVE_BUTTON);
        // Forwarded to the button listeners so the receiver can tell which dialog was clicked.
        final int requestCode = args.getInt(ARG_REQUEST_CODE);

        // Initialize alert dialog, then add buttons if requested
        initAlertDialog(title, message);
        // Without any button the dialog can still be dismissed with back or by an outside touch,
        // and no callback is made.
        if (displayOkButton) {
            // Add the OK button.
            addAlertDialogButton(true, requestCode);
        }
        if (displayCancelButton) {
            // Add the Cancel button.
            addAlertDialogButton(false, requestCode);
        }

        return mAlertViewDialog;
    }

    /**
     * Create an alert dialog with specified title and message.
     * Do nothing if there's no parent activity.
     *
     * @param title        The dialog title.
     * @param msg          The dialog message.
     */
    protected final void initAlertDialog(@Nullable final String title, @Nullable final String msg) {
        // Get the parent activity.
        final Activity activity = getActivity();
        if (activity != null) {
            // Create the alert dialog only if needed (if null).
            if (mAlertViewDialog == null) {
                // Built once per fragment instance; later calls reuse it and only change the title
                // and message.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                mAlertViewDialog = alertDialogBuilder.create();
            }

            //  Set the title text.
            if (title != null) {
                mAlertViewDialog.setTitle(title);
            }
            //  Set the message text.
            if (msg != null) {
                mAlertViewDialog.setMessage(msg);
            }
        }
    }

    /**
     * Add the specified button to the current dialog.
     * Do nothing if the dialog is null, or if there's no parent activity.
     *
     * @param positive          <code>true</code> to add a positive button (OK),
     *                          <code>false</code> to add a negative button (Cancel).
     * @param alertDialogListenerTag Tag that will be forwarded to the dialog listener when a button is pressed.
     */
    protected final void addAlertDialogButton(final boolean positive, final int alertDialogListenerTag) {
        // The activity is needed for the button label strings.
        if (mAlertViewDialog != null && getActivity() != null) {
            // Add the new button.
            mAlertViewDialog.setButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE,
                    getActivity().getString(positive ? R.string.ok : R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        // The target fragment is tried first, then the activity. If neither
                        // implements OnClickListener, the click only closes the dialog. The which
                        // value is BUTTON_POSITIVE or BUTTON_NEGATIVE.
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Call target's onDialogClick first.
                            if (getTargetFragment() instanceof OnClickListener) {
                                ((OnClickListener) getTargetFragment()).onDialogClick(alertDialogListenerTag, which);

                                // Otherwise, call activity's onDialogClick if it exists.
                            } else if (getActivity() instanceof OnClickListener) {
                                ((OnClickListener) getActivity()).onDialogClick(alertDialogListenerTag, which);
                            }
                        }
                    }
            );
        }
    }

}
