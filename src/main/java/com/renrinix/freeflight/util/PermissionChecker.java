package com.renrinix.freeflight.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks runtime permissions for an activity and asks for the missing ones, first explaining why
 * when the system says the user should be told. The activity hands the answers to
 * {@link #onRequestPermissionsResult}.
 */
public class PermissionChecker {

    public interface Listener {
        void onPermissionsChanged(boolean allGranted, @Nullable Map<String, Boolean> permissionsDetail);
    }

    private static final int FIRST_REQUEST_CODE = 100;

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final SparseArray<Listener> mPendingListeners = new SparseArray<>();
    private int mNextRequestCode = FIRST_REQUEST_CODE;
    @Nullable
    private AlertDialog mPermissionRequestDialog;

    public PermissionChecker(@NonNull Activity activity) {
        mActivity = activity;
    }

    /**
     * Calls the listener at once when every permission is granted; otherwise asks for the missing
     * ones and calls it with the user's answer.
     */
    public void checkAndAskPermissions(@NonNull String[] permissions, @NonNull int[] permissionNameResIds,
                                       @StringRes int explanationResId, @NonNull Listener listener) {
        final List<String> missing = new ArrayList<>();
        boolean explain = false;
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[i]);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i]);
                if (i < permissionNameResIds.length) {
                    names.append("\n").append(mActivity.getString(permissionNameResIds[i]));
                }
            }
        }
        if (missing.isEmpty()) {
            Map<String, Boolean> detail = new HashMap<>();
            for (String permission : permissions) {
                detail.put(permission, true);
            }
            listener.onPermissionsChanged(true, detail);
            return;
        }

        final int requestCode = mNextRequestCode++;
        mPendingListeners.put(requestCode, listener);
        final String[] toRequest = missing.toArray(new String[0]);
        if (explain) {
            closePermissionRequestDialog();
            mPermissionRequestDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(mActivity.getString(explanationResId) + names)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mActivity, toRequest, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Listener pending = mPendingListeners.get(requestCode);
                            mPendingListeners.remove(requestCode);
                            if (pending != null) {
                                pending.onPermissionsChanged(false, null);
                            }
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(mActivity, toRequest, requestCode);
        }
    }

    /**
     * Takes the answer of a request made here; answers to other requests are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Listener listener = mPendingListeners.get(requestCode);
        if (listener == null) {
            return;
        }
        mPendingListeners.remove(requestCode);
        Map<String, Boolean> detail = new HashMap<>();
        boolean allGranted = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            detail.put(permissions[i], granted);
            allGranted &= granted;
        }
        listener.onPermissionsChanged(allGranted, detail);
    }

    public void closePermissionRequestDialog() {
        if (mPermissionRequestDialog != null && mPermissionRequestDialog.isShowing()) {
            mPermissionRequestDialog.dismiss();
        }
        mPermissionRequestDialog = null;
    }
}
