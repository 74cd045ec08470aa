/*
 * Tracks which in-app items the user owns through an IabHelper and lets callers start purchases.
 * start sets up the helper and then queries the inventory. On the first inventory result after
 * each start, it consumes any leftover ANDROID_STATIC_ID purchase. The mProcessing flag is shared
 * by every async step and blocks new purchases while one is pending. Each successful inventory
 * query replaces mGooglePurchaseInventory and calls every registered listener, and isPurchased
 * reads that stored inventory. A finished purchase triggers a fresh inventory query so listeners
 * see the new item.
 */
package com.renrinix.freeflight.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight.purchase.util.Base64;
import com.renrinix.freeflight.purchase.util.Base64DecoderException;
import com.renrinix.freeflight.purchase.util.IabHelper;
import com.renrinix.freeflight.purchase.util.IabResult;
import com.renrinix.freeflight.purchase.util.Inventory;
import com.renrinix.freeflight.purchase.util.Purchase;

import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseManager {

    private static final String TAG = "FF4.Purchase";
    private static final String FLIGHTPLAN_SKU = "com.renrinix.freeflight3.flightplan";
    public static final String ANDROID_STATIC_ID = "android.test.purchased";
    private static final String FOLLOW_ME_SKU = "com.renrinix.freeflight3.followme";
    private static final String FLIGHT_DIRECTOR_SKU = "com.renrinix.freeflight3.flightdirector";

    /**
     * getInAppKey joins STARTING_KEY, the getMiddleKey string and LAST_KEY in that order and
     * passes the result through decode. The decoded string is the key given to each IabHelper this
     * class builds.
     */
    private static final String STARTING_KEY = "81Hf+9HfQR9IpvNuwwT0vni5KxIpAU/a0iuuY4PNs+rGdGzResi012RlDQV3R7B1GpfC8XbIRqqTl0uMD8zbmC/2KOF1ZIcxdxsQqAhCImSeytihAVFrwfXmc1q814xe+T";
    private static final String LAST_KEY = "SRaDHADcvYuSiCsufCoT7hi7klF47NtOQXTdFLikKxGqMJ6esNRxIfk0mu06sFdZ6NvGLwFYg77SoEDD45Q73jz9xHf//3d89fT9JHf/7Xf4xHf8Bni7Xz+XR3ew10X89fT";
    /**
     * Request code handed to launchPurchaseFlow; the host activity's result carrying it must reach
     * handleActivityResult for the helper to finish that flow.
     */
    public static final int PURCHASE_REQUEST_CODE = 200;

    private final Context mContext;

    @Nullable
    private IabHelper mIabHelper;

    @Nullable
    private Inventory mGooglePurchaseInventory;

    private boolean mStarted;
    /**
     * Set while a setup, inventory query, consume or purchase is pending; startPurchase does
     * nothing while it is true.
     */
    private boolean mProcessing;
    /**
     * True from start until the first inventory result arrives, so the leftover ANDROID_STATIC_ID
     * purchase is consumed at most once per start.
     */
    private boolean mShouldConsumeAndroidStaticId;

    /**
     * Copy-on-write, so a listener may register or unregister from inside
     * onPurchasedItemInventoryChanged while notifyListeners is iterating.
     */
    private final CopyOnWriteArrayList<PurchaseManagerListener> mListeners;

    public PurchaseManager(@NonNull Context context) {
        mContext = context.getApplicationContext();
        mListeners = new CopyOnWriteArrayList<>();
        mIabHelper = new IabHelper(context, getInAppKey());
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            // A fresh helper is built on each start because stop disposes the previous one without
            // replacing it.
            mIabHelper = new IabHelper(mContext, getInAppKey());
            mProcessing = true;
            mShouldConsumeAndroidStaticId = true;
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    mProcessing = false;
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Error when initializing Google In App Purchase: " + result.getMessage());
                        // Dropping the helper makes startPurchase and handleActivityResult no-ops
                        // until a later stop and start build a new one.
                        mIabHelper.dispose();
                        mIabHelper = null;
                    } else {
                        mProcessing = true;
                        try {
                            mIabHelper.queryInventoryAsync(false, mQueryInventoryFinishedListener);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Error with queryInventoryAsync", e);
                        }
                    }
                }
            });
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            if (mIabHelper != null) {
                mIabHelper.dispose();
            }
        }
    }

    private final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            mProcessing = false;
            if (!result.isSuccess()) {
                Log.e(TAG, "Failed to query In App Purchase Inventory");
            } else {
                // Listeners are notified before the test purchase is consumed, so during that
                // window they may see ANDROID_STATIC_ID as owned.
                mGooglePurchaseInventory = inv;
                notifyListeners();
                if (mShouldConsumeAndroidStaticId && mGooglePurchaseInventory != null && mIabHelper != null) {
                    final Purchase dummyPurchase = mGooglePurchaseInventory.getPurchase(ANDROID_STATIC_ID);
                    if (dummyPurchase != null) {
                        mProcessing = true;
                        try {
                            mIabHelper.consumeAsync(dummyPurchase, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    mProcessing = false;
                                    if (result.isSuccess()) {
                                        // Removes the entry locally instead of querying again;
                                        // listeners are not notified of this removal.
                                        mGooglePurchaseInventory.erasePurchase(ANDROID_STATIC_ID);
                                    }
                                }
                            });
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Error with consumeAsync", e);
                        }
                    } else {
                        mProcessing = false;
                    }
                }
            }
            // Cleared after failures too, so if the first query fails the test purchase stays
            // unconsumed until the next start.
            mShouldConsumeAndroidStaticId = false;
        }
    };

    public void registerListener(@NonNull PurchaseManagerListener listener) {
        // addIfAbsent keeps one entry per listener. The immediate callback fires even for a repeat
        // registration, so the listener can read the current state without waiting for the next
        // query.
        mListeners.addIfAbsent(listener);
        listener.onPurchasedItemInventoryChanged();
    }

    public void unregisterListener(@NonNull PurchaseManagerListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (PurchaseManagerListener listener : mListeners) {
            listener.onPurchasedItemInventoryChanged();
        }
    }

    /**
     * Returns false before start, after stop, and until the first inventory query succeeds, so an
     * owned item reads as not purchased during those windows. Example: isPurchased(FLIGHTPLAN_SKU)
     * right after start stays false until onQueryInventoryFinished stores the inventory.
     */
    public boolean isPurchased(@NonNull String sku) {
        boolean purchased = false;
        if (mStarted) {
            if (mGooglePurchaseInventory != null) {
                final Purchase flightPlan = mGooglePurchaseInventory.getPurchase(sku);
                purchased = flightPlan != null;
            }
        }
        return purchased;
    }

    @NonNull
    public static String getInAppKey() {
        return decode(STARTING_KEY + getMiddleKey() + LAST_KEY);
    }

    @NonNull
    private static String decode(@NonNull String encodedString) {
        // Reverses the characters first, then XOR Base64-decodes, flips each byte and re-encodes.
        // If the reversed text is not valid Base64, the exception is printed and the reversed
        // string is returned unchanged.
        String result = inverse(encodedString);
        try {
            result = XOR(result, 125);
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    private static String XOR(@NonNull String origin, int key) throws Base64DecoderException {
        final byte[] chars = Base64.decode(origin);
        for (int j = 0; j < chars.length; j++) {
            // XOR with the same key undoes itself: byte 0x01 becomes 0x7C, and 0x7C becomes 0x01
            // again.
            chars[j] = (byte) (chars[j] ^ key);
        }
        return Base64.encode(chars);
    }

    @NonNull
    private static String inverse(String origin) {
        final char[] chars = origin.toCharArray();
        int length = origin.length();
        // Swaps chars from both ends toward the middle, and an odd-length center stays put.
        // Example: "abc" runs only i=0 and becomes "cba".
        for (int i = 0; i < length / 2; i++) {
            char c = chars[i];
            chars[i] = chars[length - i - 1];
            chars[length - i - 1] = c;
        }
        return String.valueOf(chars);
    }

    @NonNull
    private static String getMiddleKey() {
        return "h6sKBED0LoJ1kNXl0czIx2dGMFbUxLTC5hakIPXSCIrQZ2iYHSI4Drnb+/wkb2bInqYGk7NbQM+nDSpcutBQxRz/c+Fuuzmhuvt09exXtu4p08MPpuo70RYZTCVsIm1NHne";
    }

    private void startPurchase(@NonNull Activity activity, @NonNull String productId) {
        // Returns silently when setup failed and left no helper, or when another operation is
        // pending; the caller gets no callback in either case.
        if (mIabHelper != null && !mProcessing) {
            mProcessing = true;
            try {
                mIabHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        mProcessing = false;
                        // response 7: item already owned
                        if (result != null && (result.isSuccess() || result.getResponse() == 7)) {
                            if (mIabHelper != null) {
                                mProcessing = true;
                                try {
                                    // Re-querying refreshes the stored inventory and notifies
                                    // listeners through the shared query listener. The
                                    // already-owned case also triggers it, so an item the store
                                    // already reports as owned still shows up.
                                    mIabHelper.queryInventoryAsync(false, mQueryInventoryFinishedListener);
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "Error with queryInventoryAsync", e);
                                }
                            }
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error with launchPurchaseFlow", e);
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (mIabHelper != null) {
            // Without a helper the result is dropped, so a purchase started earlier never reports
            // back.
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void startFlightPlanPurchase(@NonNull Activity activity) {
        startPurchase(activity, FLIGHTPLAN_SKU);
    }

    public boolean isFlightPlanPurchased() {
        return isPurchased(FLIGHTPLAN_SKU);
    }

    public void startFollowMePurchase(@NonNull Activity activity) {
        startPurchase(activity, FOLLOW_ME_SKU);
    }

    public boolean isFollowMePurchased() {
        return isPurchased(FOLLOW_ME_SKU);
    }

    public void startFlightDirectorPurchase(@NonNull Activity activity) {
        startPurchase(activity, FLIGHT_DIRECTOR_SKU);
    }

    public boolean isFlightDirectorPurchased() {
        return isPurchased(FLIGHT_DIRECTOR_SKU);
    }

    /**
     * Called after each successful inventory query and once on registration. It carries no data,
     * so listeners read state back through the is...Purchased methods.
     */
    public interface PurchaseManagerListener {
        void onPurchasedItemInventoryChanged();
    }
}
