/*
 * Shows an alert dialog with a password field for a drone network, titled with the device name,
 * and reports the result to a Listener. newDialog puts the device and the first-try flag into the
 * fragment arguments, and onCreateDialog reads them back each time the dialog is built, so both
 * come back after recreation. Connect sends the typed text, while the Cancel button, back or an
 * outside touch send onCancel.
 */
package com.renrinix.freeflight.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.wifi.DroneConnectionInfo;

/**
 * Asks the password of a secured drone network. After a refused password it says so. The device
 * is kept in the arguments, so the dialog survives the activity's recreation.
 */
public class Wpa2DialogFragment extends DialogFragment {

    /**
     * Told when the user connects with a password or cancels.
     */
    public interface Listener {
        /**
         * password is the field's text exactly as typed and may be empty; the dialog does not
         * check it.
         */
        void onConnectToDrone(@NonNull DroneConnectionInfo device, @Nullable String password);

        /**
         * Sent by the Cancel button, and also when the dialog is cancelled by back or an outside
         * touch.
         */
        void onCancel();
    }

    private static final String ARG_DEVICE = "device";
    private static final String ARG_FIRST_TRY = "first_try";

    /**
     * Kept only in this field, not in the arguments: after recreation it is null until setListener
     * is called again, and until then button presses reach nobody.
     */
    @Nullable
    private Listener mListener;

    /**
     * @param firstTry false after a refused password, to say the password was wrong
     */
    @NonNull
    public static Wpa2DialogFragment newDialog(@NonNull DroneConnectionInfo device, boolean firstTry) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_DEVICE, device);
        arguments.putBoolean(ARG_FIRST_TRY, firstTry);
        Wpa2DialogFragment fragment = new Wpa2DialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final DroneConnectionInfo device = getArguments().getParcelable(ARG_DEVICE);
        // Defaults to true, so arguments without the flag show the first-try message.
        boolean firstTry = getArguments().getBoolean(ARG_FIRST_TRY, true);
        final EditText passwordView = new EditText(getActivity());
        passwordView.setId(R.id.edit_wifi_password);
        // The password variation masks the typed characters.
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setHint(R.string.wifi_password_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(device.getName())
                .setMessage(firstTry ? R.string.wifi_password_message : R.string.wifi_password_invalid)
                .setView(passwordView)
                .setPositiveButton(R.string.wifi_password_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onConnectToDrone(device, passwordView.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancel();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only back and outside touches get here; the Cancel button dismisses rather than cancels,
        // so it reports through its own click listener and the listener hears onCancel once.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }
}
