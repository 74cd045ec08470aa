/*
 * Stand-in for the Google Play in-app billing helper (IabHelper sample code). There is no Play
 * store on this machine, so this helper answers unpaid: setup succeeds, the inventory owns
 * nothing, consuming fails because nothing is owned, and a purchase flow ends without a purchase.
 * Results come back later on the main thread, as the store's would.
 */
package com.renrinix.freeflight.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Talks to the store: setup, inventory query, consumption and purchase flow.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mAsyncInProgress;

    /**
     * Both arguments are ignored here, unlike the sample helper, which keeps the context and the
     * public key to check purchase signatures later.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                // Nothing was ever bought from this stand-in.
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        flagStartAsync("launchPurchaseFlow");
        Log.i(TAG, "No store here: purchase of " + sku + " ends unpaid");
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (listener != null) {
                    // The sample helper would instead start the store's purchase activity and
                    // report its outcome only through handleActivityResult; here the cancelled
                    // result is posted straight to the listener.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed: no store on this device."), null);
                }
            }
        });
    }

    /**
     * No flow runs through an activity here, so no result is ever handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void flagStartAsync(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
