/*
 * Specialises the generic RegistrationManager for the follow-me feature. It supplies its own
 * preference file names, trial feature and security strings, and executor, and routes purchase
 * checks and purchases to PurchaseManager's follow-me methods. Activation combines that purchase
 * with the inherited trial and promotion state.
 */
package com.renrinix.freeflight.followme;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.PurchaseManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.util.concurrent.ExecutorService;

public class FollowMeRegistrationManager extends RegistrationManager {

    /**
     * Separate preference file names keep follow-me trial, promotion and last-check-time state in
     * files of their own.
     */
    private static final String TRIAL_SHARED_PREFS_NAME = "follow_me_shared_prefs";
    private static final String PROMOTION_SHARED_PREFS_NAME = "follow_me_promotion_shared_prefs";
    private static final String LAST_CHECK_TIME_SHARED_PREFS_NAME = "follow_me_last_check_time_shared_prefs";
    /**
     * Returned to the base class through the getTrial hooks below; both strings are handed over as
     * they stand.
     */
    private static final String FEATURE_VALUE = "followme";
    private static final String SECURITY_VALUE = "493";

    public FollowMeRegistrationManager(@NonNull Context context, @NonNull ModelStore modelStore, @NonNull PurchaseManager purchaseManager, @NonNull AcademyManager academyManager) {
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
        return ExecutorStore.getFollowMeExecutor();
    }

    @Override
    public boolean isPurchased() {
        return mPurchaseManager.isFollowMePurchased();
    }

    @Override
    public void purchase(@NonNull Activity activity) {
        mPurchaseManager.startFollowMePurchase(activity);
    }

    public boolean isActivated() {
        // True when any one of purchase, valid trial or active promotion holds; a purchase alone
        // is enough even when isTrialValid returns false.
        return mPurchaseManager.isFollowMePurchased() || isTrialValid() || isPromotionActivated();
    }
}
