/*
 * Fills in the flight director specifics for the shared registration logic in RegistrationManager.
 * It supplies three preference file names that keep this feature's trial, promotion and last check
 * time data apart, a feature value and a security value for the trial, and the executor for the
 * feature's work. Purchase state and the purchase flow are handed to PurchaseManager. The
 * superclass decides when these hooks are called, and this class keeps no state of its own beyond
 * its static constants.
 */
package com.renrinix.freeflight.flightdirector.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.PurchaseManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.util.concurrent.ExecutorService;

/**
 * Flight director variant of RegistrationManager. It supplies its own preference names, feature
 * and security values and executor, and reads purchase state from PurchaseManager.
 */
public class FlightDirectorRegistrationManager extends RegistrationManager {

    /**
     * The three names are distinct, so trial, promotion and last check time data are kept in
     * separate preference files.
     */
    private static final String TRIAL_SHARED_PREFS_NAME = "flight_director_shared_prefs";
    private static final String PROMOTION_SHARED_PREFS_NAME = "flight_director_promotion_shared_prefs";
    private static final String LAST_CHECK_TIME_SHARED_PREFS_NAME = "flight_director_last_check_time_shared_prefs";
    private static final String FEATURE_VALUE = "flightdirector";
    /**
     * Returned as is by getTrialSecurityValue; how it is used is up to the superclass.
     */
    private static final String SECURITY_VALUE = "493";

    public FlightDirectorRegistrationManager(@NonNull Context context, @NonNull ModelStore modelStore,
                                             @NonNull PurchaseManager purchaseManager, @NonNull AcademyManager academyManager) {
        super(context, modelStore, purchaseManager, academyManager, true);
    }

    @NonNull
    @Override
    protected String getTrialSharedPrefsName() {
        return TRIAL_SHARED_PREFS_NAME;
    }

    @NonNull
    @Override
    protected String getPromotionSharedPrefsName() {
        return PROMOTION_SHARED_PREFS_NAME;
    }

    @NonNull
    @Override
    protected String getLastCheckTimeSharedPrefsName() {
        return LAST_CHECK_TIME_SHARED_PREFS_NAME;
    }

    @NonNull
    @Override
    protected String getTrialFeatureValue() {
        return FEATURE_VALUE;
    }

    @NonNull
    @Override
    protected String getTrialSecurityValue() {
        return SECURITY_VALUE;
    }

    @NonNull
    @Override
    public ExecutorService getExecutor() {
        // Registration work for this feature is sent to the executor that ExecutorStore keeps for
        // flight director.
        return ExecutorStore.getFlightDirectorExecutor();
    }

    @Override
    public boolean isPurchased() {
        // mPurchaseManager is a superclass field; this reads only the flight director purchase.
        return mPurchaseManager.isFlightDirectorPurchased();
    }

    @Override
    public void purchase(@NonNull Activity activity) {
        // Starts the flight director purchase flow from the given activity; isPurchased reads the
        // outcome from PurchaseManager.
        mPurchaseManager.startFlightDirectorPurchase(activity);
    }
}
