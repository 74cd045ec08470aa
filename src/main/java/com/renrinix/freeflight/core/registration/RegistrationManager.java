package com.renrinix.freeflight.core.registration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.freeflight.core.PurchaseManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Trial, promotion and purchase state of one paid feature for the current drone. Trial and
 * promotion are granted by the licence server for a drone (by its CPU id) and a pilot account;
 * the last answers are kept per drone in the SharedPreferences that the subclass names. Server
 * requests run on the subclass's executor and listeners are told on the main thread.
 */
public abstract class RegistrationManager {

    private static final String TAG = "FF4.Registration";

    /** checkRegistration: the server was not asked yet for this drone, or could not be reached. */
    public static final int REGISTRATION_UNKNOWN = 0;
    /** checkRegistration: the server is being asked. */
    public static final int REGISTRATION_CHECKING = 1;
    /** checkRegistration: the server knows no trial for this drone. */
    public static final int REGISTRATION_TRIAL_NOT_STARTED = 2;

    /** checkTrialValid: the trial has ended. */
    public static final int TRIAL_ENDED = 0;
    /** checkTrialValid: the trial runs. */
    public static final int TRIAL_RUNNING = 1;
    /** checkTrialValid: no trial was ever granted for this drone. */
    public static final int TRIAL_NONE = -1;

    /** Result of startTrial and startPromotion: granted. */
    public static final int RESULT_OK = -1;
    /** Result of startTrial and startPromotion: no internet connection. */
    public static final int RESULT_NO_INTERNET = 0;
    /** Result of startTrial: refused or failed. Result of startPromotion: invalid code. */
    public static final int RESULT_ERROR = 1;

    /** The server is asked again for a drone after this delay. */
    private static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private static final String KEY_TRIAL_END_TIME = "trial_end_time_";
    private static final String KEY_REGISTRATION = "registration_";
    private static final String KEY_PROMOTION = "promotion_";
    private static final String KEY_LAST_CHECK_TIME = "last_check_time_";

    @NonNull
    protected final PurchaseManager mPurchaseManager;

    @NonNull
    private final Context mContext;
    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final AcademyManager mAcademyManager;
    private final boolean mTrialAvailable;
    @NonNull
    private final RegistrationServer mServer = new RegistrationServer();
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final CopyOnWriteArrayList<RegistrationListener> mListeners = new CopyOnWriteArrayList<>();

    /** CPU ids whose registration is being asked for. Touched on the main thread only. */
    @NonNull
    private final Set<String> mCheckingCpuIds = new HashSet<>();

    @Nullable
    private volatile Model mModel;
    @Nullable
    private volatile String mCpuId;

    /**
     * @param trialAvailable whether this feature offers a free trial at all
     */
    public RegistrationManager(@NonNull Context context, @NonNull ModelStore modelStore,
                               @NonNull PurchaseManager purchaseManager,
                               @NonNull AcademyManager academyManager, boolean trialAvailable) {
        mContext = context.getApplicationContext();
        mModelStore = modelStore;
        mPurchaseManager = purchaseManager;
        mAcademyManager = academyManager;
        mTrialAvailable = trialAvailable;

        mPurchaseManager.registerListener(new PurchaseManager.PurchaseManagerListener() {
            @Override
            public void onPurchasedItemInventoryChanged() {
                for (RegistrationListener listener : mListeners) {
                    listener.onPurchaseInformationChanged();
                }
            }
        });
        mModelStore.addListener(new ModelStore.Listener() {
            @Override
            public void onModelChange(@Nullable final Model newModel) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setModel(newModel);
                    }
                });
            }
        });
        setModel(mModelStore.getModel());
    }

    @NonNull
    protected abstract String getTrialSharedPrefsName();

    @NonNull
    protected abstract String getPromotionSharedPrefsName();

    @NonNull
    protected abstract String getLastCheckTimeSharedPrefsName();

    @NonNull
    protected abstract String getTrialFeatureValue();

    @NonNull
    protected abstract String getTrialSecurityValue();

    @NonNull
    public abstract ExecutorService getExecutor();

    public abstract boolean isPurchased();

    public abstract void purchase(@NonNull Activity activity);

    public void addListener(@NonNull RegistrationListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull RegistrationListener listener) {
        mListeners.remove(listener);
    }

    public boolean isTrialAvailable() {
        return mTrialAvailable;
    }

    public boolean isTrialValid() {
        return checkTrialValid() == TRIAL_RUNNING;
    }

    /**
     * @return {@link #TRIAL_RUNNING}, {@link #TRIAL_ENDED}, or {@link #TRIAL_NONE} when no trial
     * was granted for the current drone
     */
    public int checkTrialValid() {
        final String cpuId = mCpuId;
        if (cpuId == null) {
            return TRIAL_NONE;
        }
        final long end = getPrefs(getTrialSharedPrefsName()).getLong(KEY_TRIAL_END_TIME + cpuId, 0);
        if (end <= 0) {
            return TRIAL_NONE;
        }
        return System.currentTimeMillis() < end ? TRIAL_RUNNING : TRIAL_ENDED;
    }

    /**
     * @return whole days left in the current drone's trial, rounded up; 0 without a running trial
     */
    public int getTrialRemainingTime() {
        final String cpuId = mCpuId;
        if (cpuId == null) {
            return 0;
        }
        final long left = getPrefs(getTrialSharedPrefsName()).getLong(KEY_TRIAL_END_TIME + cpuId, 0)
                - System.currentTimeMillis();
        return left > 0 ? (int) ((left + DAY_MS - 1) / DAY_MS) : 0;
    }

    /**
     * @return {@link #REGISTRATION_UNKNOWN}, {@link #REGISTRATION_CHECKING} or
     * {@link #REGISTRATION_TRIAL_NOT_STARTED} for the current drone
     */
    public int checkRegistration() {
        final String cpuId = mCpuId;
        if (cpuId == null) {
            return REGISTRATION_UNKNOWN;
        }
        if (mCheckingCpuIds.contains(cpuId)) {
            return REGISTRATION_CHECKING;
        }
        return getPrefs(getTrialSharedPrefsName()).getInt(KEY_REGISTRATION + cpuId, REGISTRATION_UNKNOWN);
    }

    public boolean isPromotionActivated() {
        final String cpuId = mCpuId;
        return cpuId != null && getPrefs(getPromotionSharedPrefsName()).getBoolean(KEY_PROMOTION + cpuId, false);
    }

    /**
     * Asks the licence server for the current drone's trial and promotion, unless it was asked
     * less than an hour ago. Listeners get onRegistrationInformationChanged once it answers.
     */
    public void performRegistrationCheck() {
        final String cpuId = mCpuId;
        if (cpuId == null || mCheckingCpuIds.contains(cpuId) || !mAcademyManager.isInternetAvailable()) {
            return;
        }
        final long lastCheck = getPrefs(getLastCheckTimeSharedPrefsName()).getLong(KEY_LAST_CHECK_TIME + cpuId, 0);
        final long now = System.currentTimeMillis();
        if (lastCheck > 0 && now >= lastCheck && now - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        mCheckingCpuIds.add(cpuId);
        final String account = mAcademyManager.getUsername();
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final RegistrationServer.Registration registration = mServer.getRegistration(account, cpuId,
                        getTrialFeatureValue(), getTrialSecurityValue());
                storeRegistration(cpuId, registration);
                getPrefs(getLastCheckTimeSharedPrefsName()).edit()
                        .putLong(KEY_LAST_CHECK_TIME + cpuId, System.currentTimeMillis()).commit();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCheckingCpuIds.remove(cpuId);
                        notifyRegistrationInformationChanged();
                    }
                });
            }
        });
        notifyRegistrationInformationChanged();
    }

    /**
     * Asks the licence server for a trial of the current drone. Listeners get
     * onTrialStartEnded with {@link #RESULT_OK}, {@link #RESULT_NO_INTERNET} or
     * {@link #RESULT_ERROR}.
     */
    public void startTrial() {
        startRegistration(null);
    }

    /**
     * Sends a promo code for the current drone to the licence server. Listeners get
     * onPromotionStartEnded with {@link #RESULT_OK}, {@link #RESULT_NO_INTERNET} or
     * {@link #RESULT_ERROR} (code not valid).
     */
    public void startPromotion(@NonNull final String promoCode) {
        startRegistration(promoCode);
    }

    /**
     * Asks the licence server for a trial, or with a promo code for a promotion, and keeps what it
     * grants.
     */
    private void startRegistration(@Nullable final String promoCode) {
        final String cpuId = mCpuId;
        if (!mAcademyManager.isInternetAvailable()) {
            postStartEnded(promoCode, RESULT_NO_INTERNET);
            return;
        }
        if (cpuId == null) {
            postStartEnded(promoCode, RESULT_ERROR);
            return;
        }
        final String account = mAcademyManager.getUsername();
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String feature = getTrialFeatureValue();
                final String security = getTrialSecurityValue();
                final int response = promoCode == null ? mServer.startTrial(account, cpuId, feature, security)
                        : mServer.startPromotion(account, cpuId, feature, security, promoCode);
                int result = RESULT_ERROR;
                if (response == RegistrationServer.RESPONSE_GRANTED) {
                    storeRegistration(cpuId, mServer.getRegistration(account, cpuId, feature, security));
                    result = RESULT_OK;
                } else if (promoCode == null) {
                    Log.i(TAG, "Trial of " + feature + " refused");
                }
                postStartEnded(promoCode, result);
            }
        });
    }

    /**
     * Keeps the server's answer for the drone, replacing what was kept before. Runs on the
     * executor, so it writes at once.
     */
    private void storeRegistration(@NonNull String cpuId, @NonNull RegistrationServer.Registration registration) {
        getPrefs(getTrialSharedPrefsName()).edit()
                .putLong(KEY_TRIAL_END_TIME + cpuId, registration.trialEndTime)
                .putInt(KEY_REGISTRATION + cpuId, REGISTRATION_TRIAL_NOT_STARTED)
                .commit();
        getPrefs(getPromotionSharedPrefsName()).edit()
                .putBoolean(KEY_PROMOTION + cpuId, registration.promotionActivated)
                .commit();
    }

    /** Tells the listeners how the trial (no promo code) or the promotion request ended. */
    private void postStartEnded(@Nullable final String promoCode, final int result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RegistrationListener listener : mListeners) {
                    if (promoCode == null) {
                        listener.onTrialStartEnded(result);
                    } else {
                        listener.onPromotionStartEnded(result);
                    }
                }
            }
        });
    }

    private void notifyRegistrationInformationChanged() {
        for (RegistrationListener listener : mListeners) {
            listener.onRegistrationInformationChanged();
        }
    }

    /**
     * Follows the current drone model, and its CPU id once the drone has sent it. Main thread.
     */
    private void setModel(@Nullable Model model) {
        if (model != mModel) {
            if (mModel != null) {
                mModel.removeListener(mModelListener);
            }
            mModel = model;
            if (mModel != null) {
                mModel.addListener(mModelListener);
            }
        }
        updateCpuId();
    }

    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Models change on the device's threads; the state here is kept on the main one.
            if (!TextUtils.equals(readCpuId(), mCpuId)) {
                mMainHandler.post(mUpdateCpuIdRunnable);
            }
        }
    };

    private final Runnable mUpdateCpuIdRunnable = new Runnable() {
        @Override
        public void run() {
            updateCpuId();
        }
    };

    @Nullable
    private String readCpuId() {
        final Model model = mModel;
        final String cpuId = model instanceof DroneModel ? ((DroneModel) model).getCpuId() : null;
        return TextUtils.isEmpty(cpuId) ? null : cpuId;
    }

    private void updateCpuId() {
        final String cpuId = readCpuId();
        if (!TextUtils.equals(cpuId, mCpuId)) {
            mCpuId = cpuId;
            notifyRegistrationInformationChanged();
            performRegistrationCheck();
        }
    }

    @NonNull
    private SharedPreferences getPrefs(@NonNull String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public interface RegistrationListener {
        void onTrialStartEnded(int result);

        void onPromotionStartEnded(int result);

        void onRegistrationInformationChanged();

        void onPurchaseInformationChanged();
    }
}
