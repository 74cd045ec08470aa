/*
 * Stand-in for the remote licence server that grants free trials and checks promo codes for a
 * drone and a pilot account. That server cannot be had here, and a licence server's stand-in
 * always refuses: it knows of no trial or promotion for any drone, refuses every trial start and
 * finds every promo code invalid. Calls block, as network calls do: make them off the main thread.
 */
package com.renrinix.freeflight.core.registration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

/**
 * Client of the licence server. A request names the pilot account, the drone's CPU id, the
 * feature and the app's security value.
 */
public class RegistrationServer {

    private static final String TAG = "FF4.RegistrationServer";

    /** The request was granted. */
    public static final int RESPONSE_GRANTED = 0;
    /** The server refused the request. */
    public static final int RESPONSE_REFUSED = 1;
    /** The promo code is not valid for this feature and drone. */
    public static final int RESPONSE_INVALID_CODE = 2;

    /**
     * What the server holds for one drone and one feature.
     */
    public static class Registration {
        /** End of the granted trial in ms since the epoch, 0 when no trial was ever granted. */
        public final long trialEndTime;
        /** Whether a promo code activated the feature. */
        public final boolean promotionActivated;

        Registration(long trialEndTime, boolean promotionActivated) {
            this.trialEndTime = trialEndTime;
            this.promotionActivated = promotionActivated;
        }
    }

    @WorkerThread
    @NonNull
    public Registration getRegistration(@Nullable String account, @NonNull String cpuId,
                                        @NonNull String feature, @NonNull String security) {
        Log.i(TAG, "registration of " + feature + " for " + cpuId + ": none");
        return new Registration(0, false);
    }

    @WorkerThread
    public int startTrial(@Nullable String account, @NonNull String cpuId, @NonNull String feature,
                          @NonNull String security) {
        Log.i(TAG, "trial of " + feature + " for " + cpuId + ": refused");
        return RESPONSE_REFUSED;
    }

    @WorkerThread
    public int startPromotion(@Nullable String account, @NonNull String cpuId, @NonNull String feature,
                              @NonNull String security, @NonNull String promoCode) {
        Log.i(TAG, "promo code for " + feature + " on " + cpuId + ": invalid");
        return RESPONSE_INVALID_CODE;
    }
}
