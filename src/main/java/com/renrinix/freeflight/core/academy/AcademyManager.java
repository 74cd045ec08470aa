/*
 * Wraps a bound academy service in a main-thread facade for login, profile, pilot, avatar, country
 * and run-by-email requests, and drives the offline run and drone registration helpers alongside
 * it. start binds the service and registers the network and offline listeners. stop cancels
 * requests and unbinds one second later, and a quick start can cancel that delayed unbind. Most
 * public requests pack their listener into a HandlerHolder that is posted to mHandler on the main
 * looper whether the service answers, throws or is absent, and the handler reports the outcome and
 * updates cached state. Credentials saved in shared preferences let autoConnect log in again when
 * the service binds or internet returns, and one Listener hears onChange whenever cached state
 * changes.
 */
package com.renrinix.freeflight.core.academy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAnonymousCreationProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAnonymousProfile;
import com.renrinix.arsdk.aracademy.ARAcademyAuthDeleteProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetPilotByUsernameListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetPilotListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthPostRunToEmailListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthSetProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthUpdateAvatarListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthUpdateEmailListener;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyCountry;
import com.renrinix.arsdk.aracademy.ARAcademyEmail;
import com.renrinix.arsdk.aracademy.ARAcademyErrors;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyGetAllCountryListener;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyPostResetPasswordListener;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.aracademy.ARAcademyResetPassword;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.cache.Avatar;
import com.renrinix.freeflight.network.InternetStatusManager;
import com.renrinix.freeflight.user.UserSettings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the internet status callback so that network changes reach onNetworkChanged; the
 * instance is registered as that listener only between start and stop.
 */
public class AcademyManager implements InternetStatusManager.Listener {

    private static final String TAG = "AcademyManagerTAG";

    /**
     * A separate preferences file and key. setConnected(true) sets this flag to true on each
     * successful login, and nothing in this class clears it on logout.
     */
    public static final String SHARE_DATA_SHARED_PREF_NAME = "MacgyverSharedPref";

    public static final String SHARE_DATA_SHARED_PREF_KEY = "MacgyverShareDataKey";

    /**
     * Preferences file holding the saved username and password and the persisted unread flight
     * count.
     */
    public static final String SHARED_PREFERENCES_NAME = "academy_shared_preferences";

    /**
     * isUserConnected treats a non-empty username and password as logged in, autoConnect replays
     * them, and setConnected(false) removes both keys.
     */
    public static final String PASSWORD_SHARED_PREF_KEY = "academy_password";

    public static final String USERNAME_SHARED_PREF_KEY = "academy_username";

    /**
     * Written by setUnreadFlightCount after each change and read back in start, so the badge count
     * survives restarts.
     */
    public static final String UNREAD_FLIGHT_COUNT_PREF_KEY = "unread_flight_count";

    /**
     * Returned by request methods that got no id from the service. It is also the default
     * requestId in HandlerHolder, which tells the handler to skip removal from mRunningRequests.
     */
    public static final int REQUEST_ID_ERROR = -1;

    @NonNull
    private Context mContext;

    @Nullable
    private ARAcademyManager mAcademyManager;

    @NonNull
    private final Intent mAcademyManagerIntent;

    @NonNull
    private final SharedPreferences mSharedPreferences;

    @Nullable
    private Listener mListener;

    /**
     * Message codes for mHandler. REQUEST_PROFILE carries the profile itself (or null) as obj;
     * every other code carries a HandlerHolder.
     */
    private static final int REQUEST_CONNECTION = 1;

    private static final int REQUEST_PROFILE = 2;

    private static final int REQUEST_PILOT = 3;

    private static final int REQUEST_AVATAR = 4;

    private static final int UPDATE_AVATAR = 5;

    private static final int REQUEST_RESET_PASSWORD = 6;

    private static final int REQUEST_COUNTRY = 8;

    private static final int UPDATE_PROFILE = 9;

    private static final int DELETE_PROFILE = 10;

    private static final int UPDATE_EMAIL = 11;

    private static final int CREATE_PROFILE = 12;

    private static final int REQUEST_PILOT_BY_USERNAME = 13;

    private static final int SEND_RUN_BY_EMAIL = 20;

    @Nullable
    private ARAcademyProfile mProfile;

    @Nullable
    private ARAcademyPilot mPilot;

    @Nullable
    private RoundedBitmapDrawable mAvatar;

    @NonNull
    private final List<Integer> mRunningRequests;

    /**
     * Changed only inside runnables posted to the main looper, so every read and write of the
     * count happens on the main thread.
     */
    private int mUnreadFlightCount;

    @Nullable
    private DownloadAvatarTask mDownloadAvatarTask;

    @Nullable
    private List<ARAcademyCountry> mCountryList;

    @NonNull
    private final  RunOfflineManager mRunOfflineManager;

    @NonNull
    private final DroneRegisterManager mDroneRegisterManager;

    @NonNull
    private final InternetStatusManager mInternetStatusManager;

    /**
     * The last status reported by InternetStatusManager; stop resets it so that a later
     * onServiceConnected does not autoConnect before a fresh status arrives.
     */
    private boolean mInternetAvailable = false;

    /**
     * Upload error categories grouped by the UploadErrorType annotation below.
     */
    public static final int UPLOAD_ERROR_UNKNOWN = -1;

    public static final int UPLOAD_ERROR_USER_ACTION = 0;

    public static final int UPLOAD_ERROR_CONNECTION = 1;

    public static final int UPLOAD_ERROR_SERVICE_MISSING = 2;

    public static final int UPLOAD_ERROR_SERVICE_UPDATING = 3;

    public static final int UPLOAD_ERROR_SERVICE_UPDATE_REQUIRED = 4;

    public static final int UPLOAD_ERROR_SERVICE_DISABLED = 5;

    public static final int UPLOAD_ERROR_SERVICE_INVALID = 6;

    /**
     * A source-only IntDef, so lint can check that an int annotated with UploadErrorType holds one
     * of these eight constants; it leaves no trace at runtime.
     */
    @IntDef({UPLOAD_ERROR_UNKNOWN, UPLOAD_ERROR_USER_ACTION, UPLOAD_ERROR_CONNECTION, UPLOAD_ERROR_SERVICE_MISSING,
            UPLOAD_ERROR_SERVICE_UPDATING, UPLOAD_ERROR_SERVICE_UPDATE_REQUIRED, UPLOAD_ERROR_SERVICE_DISABLED,
            UPLOAD_ERROR_SERVICE_INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadErrorType {

    }

    /**
     * The constructor only builds collaborators; nothing is bound or registered until start.
     * Passing mHandler to RunOfflineManager works because field initializers such as mHandler run
     * before the constructor body.
     */
    public AcademyManager(@NonNull Context context, @NonNull UserSettings userSettings,
                          @NonNull InternetStatusManager internetStatusManager) {
        mContext = context;
        mAcademyManagerIntent = new Intent(mContext, ARAcademyManager.class);
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mRunningRequests = new ArrayList<>();
        mRunOfflineManager = new RunOfflineManager(context, mHandler);
        mDroneRegisterManager = new DroneRegisterManager(context, userSettings);
        mInternetStatusManager = internetStatusManager;
    }

    /**
     * Binding is asynchronous, so the service only becomes usable later in onServiceConnected;
     * until then requests report a manager or connection error.
     */
    public void start() {
        mUnreadFlightCount = mSharedPreferences.getInt(UNREAD_FLIGHT_COUNT_PREF_KEY, 0);
        // Cancels the unbind that a recent stop scheduled, so a stop followed within a second by
        // start keeps the existing binding alive.
        mHandler.removeCallbacks(mStopAcademyServiceRunnable);
        mContext.bindService(mAcademyManagerIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mInternetStatusManager.registerListener(this);
        mRunOfflineManager.registerListener(mOffLineListener);
        mRunOfflineManager.start();
        mDroneRegisterManager.start();
    }

    /**
     * Drops the cached user data and cancels the service's requests, but keeps mCountryList and
     * the saved credentials, so the next start can log in again.
     */
    public void stop() {
        mRunOfflineManager.stop();
        mProfile = null;
        mAvatar = null;
        mPilot = null;
        if (mAcademyManager != null) {
            mAcademyManager.cancelAllRequests();
        }
        mInternetStatusManager.unregisterListener(this);
        mInternetAvailable = false;
        // The 1000 ms delay gives start a window to remove this runnable before the service is
        // unbound.
        mHandler.postDelayed(mStopAcademyServiceRunnable, 1000);
        mDroneRegisterManager.stop();
    }

    @NonNull
    public DroneRegisterManager getDroneRegisterManager() {
        return mDroneRegisterManager;
    }

    public boolean isStillRunning(int requestId) {
        // The boxed Integer makes List.contains compare by value. Only connect adds ids, so ids
        // from other requests report false.
        return mRunningRequests.contains(Integer.valueOf(requestId));
    }

    /**
     * Logs in silently with the saved credentials. The EmptyRequestListener ignores the outcome,
     * but the handler's REQUEST_CONNECTION path still marks the session connected and fetches the
     * profile on success, or clears the credentials on an authentication error.
     */
    private void autoConnect() {
        String login = mSharedPreferences.getString(USERNAME_SHARED_PREF_KEY, null);
        String password = mSharedPreferences.getString(PASSWORD_SHARED_PREF_KEY, null);
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            connect(login, password, new AcademyManager.EmptyRequestListener<AcademyManager>(this));
        }
    }

    /**
     * Returns ARACADEMY_ERROR_MANAGER when no service is bound; otherwise it passes on whatever
     * the service reports for that id.
     */
    @NonNull
    public ARACADEMY_ERROR_ENUM cancelRequest(int requestId) {
        if (mAcademyManager == null) {
            return ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
        } else {
            return mAcademyManager.cancelRequest(requestId);
        }
    }

    @NonNull
    public ARACADEMY_ERROR_ENUM cancelAllRequests() {
        if (mAcademyManager == null) {
            return ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
        } else {
            return mAcademyManager.cancelAllRequests();
        }
    }

    /**
     * mProfileListener posts REQUEST_PROFILE, so mProfile is replaced on the main thread, and with
     * null on any error. If the call throws, the profile is cleared right here; with no service
     * bound nothing happens at all.
     */
    private void requestProfile() {
        if (mAcademyManager != null) {
            try {
                mAcademyManager.asyncAuthGetProfile(mProfileListener);
            } catch (ARAcademyException e) {
                mProfile = null;
                notifyListener();
            }
        }
    }

    /**
     * Returns the service's request id, or REQUEST_ID_ERROR. On an error answer holder.result
     * carries a readable message from buildErrorMessage, which the listener's onError receives as
     * extra. The id is not stored in mRunningRequests.
     */
    public int createProfile(@NonNull ARAcademyAnonymousProfile profile, @NonNull AcademyRequestListener listener) {
        int requestId = REQUEST_ID_ERROR;
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(CREATE_PROFILE, holder));
        } else {
            try {
                requestId = mAcademyManager.asyncAnonymousCreationProfile(profile, new ARAcademyAnonymousCreationProfileListener() {
                    @Override
                    public void onAnonymousCreationProfileResponse(ARACADEMY_ERROR_ENUM error, ARAcademyAnonymousProfile model) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                            holder.result = buildErrorMessage(error, model == null ? null : model.getErrors());
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(CREATE_PROFILE, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(CREATE_PROFILE, holder));
            }
        }
        return requestId;
    }

    /**
     * Hands the service both the new and the previous model. Errors reach onError without a
     * message, and success delivers a null result; mProfile is not changed here.
     */
    public void updateProfile(@NonNull ARAcademyProfile newModel, @Nullable ARAcademyProfile oldModel,
                              @NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROFILE, holder));
        } else {
            try {
                mAcademyManager.asyncAuthSetProfile(newModel, oldModel, new ARAcademyAuthSetProfileListener() {
                    @Override
                    public void onAuthSetProfileResponse(ARACADEMY_ERROR_ENUM error) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROFILE, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROFILE, holder));
            }
        }
    }

    /**
     * The cached mProfile is what gets deleted. On success the local caches and saved credentials
     * are left as they are.
     */
    public void deleteProfile(@NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(DELETE_PROFILE, holder));
        } else {
            try {
                mAcademyManager.asyncAuthDeleteProfile(mProfile, new ARAcademyAuthDeleteProfileListener() {
                    @Override
                    public void onAuthDeleteProfileResponse(ARACADEMY_ERROR_ENUM error) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(DELETE_PROFILE, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(DELETE_PROFILE, holder));
            }
        }
    }

    /**
     * The model returned by the service is dropped, so onSuccess receives null.
     */
    public void updateEmail(@NonNull ARAcademyEmail email, @NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_EMAIL, holder));
        } else {
            try {
                mAcademyManager.asyncAuthUpdateEmail(email, new ARAcademyAuthUpdateEmailListener() {
                    @Override
                    public void onAuthUpdateEmailResponse(ARACADEMY_ERROR_ENUM error, ARAcademyEmail model) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_EMAIL, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_EMAIL, holder));
            }
        }
    }

    /**
     * Unlike the other requests, a missing service reports ARACADEMY_ERROR_REQUEST_CONNECTION. On
     * a successful answer the offline run and drone register managers learn of the login on the
     * callback's worker thread before the handler marks the session connected and fetches the
     * profile. Credentials are not stored here; saveUserCredentials does that.
     */
    public int connect(@NonNull final String login, @NonNull String password, @NonNull AcademyRequestListener listener) {
        int requestId = REQUEST_ID_ERROR;
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CONNECTION, holder));
        } else {
            try {
                requestId = mAcademyManager.asyncConnect(login, password, new ARAcademyConnectionListener() {
                    @Override
                    @WorkerThread
                    public void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        } else {
                            mRunOfflineManager.onAcademyConnected(mAcademyManager, login);
                            mDroneRegisterManager.onAcademyConnected(mAcademyManager);
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CONNECTION, holder));
                    }
                });
                // Tracked so that isStillRunning reports true until the handler delivers the
                // answer; the id kept in the holder tells the handler which entry to remove.
                mRunningRequests.add(requestId);
                holder.requestId = requestId;
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(REQUEST_CONNECTION, holder));
            }
        }
        return requestId;
    }

    /**
     * true only raises the share-data flag in the other preferences file. false removes the saved
     * credentials, which makes isUserConnected false and stops autoConnect.
     */
    private void setConnected(boolean connected) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (connected) {
            SharedPreferences shareDataPrefs = mContext.getSharedPreferences(SHARE_DATA_SHARED_PREF_NAME, Context.MODE_PRIVATE);
            shareDataPrefs.edit().putBoolean(SHARE_DATA_SHARED_PREF_KEY, true).apply();
        } else {
            editor.remove(USERNAME_SHARED_PREF_KEY);
            editor.remove(PASSWORD_SHARED_PREF_KEY);
        }
        // Applied in both branches; when connected, the academy editor carries no changes.
        editor.apply();
    }

    /**
     * Written asynchronously with apply; autoConnect and isUserConnected read these values later.
     */
    public void saveUserCredentials(@NonNull String username, @NonNull String password) {
        SharedPreferences.Editor academyEditor = mSharedPreferences.edit();
        academyEditor.putString(USERNAME_SHARED_PREF_KEY, username);
        academyEditor.putString(PASSWORD_SHARED_PREF_KEY, password);
        academyEditor.apply();
    }

    /**
     * Reflects saved credentials, not a live session: it stays true while offline or before the
     * service has bound.
     */
    public boolean isUserConnected() {
        String login = mSharedPreferences.getString(USERNAME_SHARED_PREF_KEY, null);
        String password = mSharedPreferences.getString(PASSWORD_SHARED_PREF_KEY, null);
        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }

    @Nullable
    public String getUsername() {
        return mSharedPreferences.getString(USERNAME_SHARED_PREF_KEY, null);
    }

    /**
     * Helpers are told first, then the service session ends. An own-avatar download is cancelled,
     * so its listeners get a canceled error once it ends, and then the caches, the avatar disk
     * cache and the credentials are cleared and the listener is notified.
     */
    @MainThread
    public void disconnect() {
        mRunOfflineManager.onAcademyDisconnected();
        mDroneRegisterManager.onAcademyDisconnected();
        if (mAcademyManager != null) {
            mAcademyManager.disconnect();
        }
        if (mDownloadAvatarTask != null) {
            mDownloadAvatarTask.cancel(true);
        }
        mProfile = null;
        mAvatar = null;
        mPilot = null;
        mCountryList = null;
        Avatar.clearCache(mContext);
        setConnected(false);
        notifyListener();
    }

    /**
     * The run's id and the run itself both go to the service; success delivers a null result.
     */
    @MainThread
    public void sendRunByEmail(@NonNull ARAcademyRun run, @NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(SEND_RUN_BY_EMAIL, holder));
        } else {
            try {
                mAcademyManager.asyncAuthPostRunToEmail(run.getId(), run, new ARAcademyAuthPostRunToEmailListener() {
                    @Override
                    public void onAuthPostRunToEmailResponse(ARACADEMY_ERROR_ENUM error) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(SEND_RUN_BY_EMAIL, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(SEND_RUN_BY_EMAIL, holder));
            }
        }
    }

    /**
     * Checks four cases in order. A cached drawable is posted back at once; without saved
     * credentials a manager error is posted; a download already in flight just gains this
     * listener; otherwise a cacheable download starts.
     */
    @MainThread
    public void requestAvatar(@NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAvatar != null) {
            holder.result = mAvatar;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_AVATAR, holder));
        } else if (!isUserConnected()) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_AVATAR, holder));
        } else if (mDownloadAvatarTask != null) {
            mDownloadAvatarTask.addListener(listener);
        } else {
            // With no cached profile the name stays null, and doInBackground then passes a null
            // URL to Avatar.getAvatar.
            String avatarUrl = null;
            if (mProfile != null) {
                avatarUrl = mProfile.getAvatar();
            }
            mDownloadAvatarTask = new DownloadAvatarTask(listener, DownloadAvatarTask.CACHE_ALLOWED);
            mDownloadAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatarUrl);
        }
    }

    /**
     * A null profile is reported as a bad parameter. Otherwise each call starts its own uncached
     * task that is not stored in mDownloadAvatarTask, so calls are not merged.
     */
    @MainThread
    public void requestOtherUserAvatar(@NonNull ARAcademyPilot pilot, @NonNull AcademyRequestListener listener) {
        if (pilot.getProfile() == null) {
            final HandlerHolder holder = new HandlerHolder(listener);
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_AVATAR, holder));
        } else {
            DownloadAvatarTask task = new DownloadAvatarTask(listener, DownloadAvatarTask.NO_CACHE);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pilot.getProfile().getAvatar());
        }
    }

    /**
     * Clears the avatar disk cache before uploading so that the next download fetches fresh data.
     * mAvatar is left in place, so requestAvatar keeps returning the earlier drawable until
     * setAvatar replaces it or the caches are cleared.
     */
    public void updateAvatar(@NonNull String picturePath, @NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_AVATAR, holder));
        } else {
            Avatar.clearCache(mContext);
            try {
                mAcademyManager.asyncAuthUpdateAvatar(picturePath, new ARAcademyAuthUpdateAvatarListener() {
                    @Override
                    public void onAuthUpdateAvatarResponse(ARACADEMY_ERROR_ENUM error) {
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_AVATAR, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_AVATAR, holder));
            }
        }
    }

    /**
     * Run syncing, flight lists, run removal and grading are handed straight to RunOfflineManager.
     */
    public void syncRunList() {
        mRunOfflineManager.checkAcademyServer();
    }

    public void requestFlights(@NonNull AcademyRequestListener listener) {
        mRunOfflineManager.requestFlights(listener);
    }

    /**
     * Can lag behind a change that has been posted but not yet run on the main thread.
     */
    public int getUnreadFlightCount() {
        return mUnreadFlightCount;
    }

    /**
     * Posting lets callers on any thread change the count; each change notifies the listener and
     * is persisted. For example, with the count at 3, incrementUnreadFlightCount posts add 1 and
     * gives 4, and resetUnreadFlightCount posts replace with 0.
     */
    private void setUnreadFlightCount(final int unreadFlightCount, final boolean added) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // An added count is summed here, on the main thread, so that no addition is lost.
                mUnreadFlightCount = added ? mUnreadFlightCount + unreadFlightCount : unreadFlightCount;
                notifyListener();
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt(UNREAD_FLIGHT_COUNT_PREF_KEY, mUnreadFlightCount);
                editor.apply();
            }
        });
    }

    public void resetUnreadFlightCount() {
        setUnreadFlightCount(0, false);
    }

    public void incrementUnreadFlightCount() {
        setUnreadFlightCount(1, true);
    }

    public void removeRun(@NonNull String uuid) {
        mRunOfflineManager.removeRun(uuid);
    }

    public void updateRunGrade(@NonNull String runUuid, int grade, boolean visible) {
        mRunOfflineManager.updateRunGrade(runUuid, grade, visible);
    }

    /**
     * Serves the cached pilot when present; otherwise it needs both a bound service and a cached
     * profile id. The handler stores a fetched pilot in mPilot before onSuccess, so later calls
     * skip the network.
     */
    public void requestPilot(@NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mPilot != null) {
            holder.result = mPilot;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT, holder));
        } else if (mAcademyManager == null || mProfile == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT, holder));
        } else {
            try {
                mAcademyManager.asyncAuthGetPilot(mProfile.getId(), new ARAcademyAuthGetPilotListener() {
                    @Override
                    @WorkerThread
                    public void onAuthGetPilotResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.result = model;
                        } else {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT, holder));
            }
        }
    }

    /**
     * holder.result takes the returned model even on error, so onError gets it as extra.
     * holder.requestId is set, but the id is not added to mRunningRequests.
     */
    public int requestPasswordReset(@NonNull String email, @NonNull AcademyRequestListener listener) {
        int requestId = REQUEST_ID_ERROR;
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_RESET_PASSWORD, holder));
        } else {
            try {
                ARAcademyResetPassword resetPassword = new ARAcademyResetPassword();
                resetPassword.setEmail(email);
                requestId = mAcademyManager.asyncPostResetPassword(resetPassword, new ARAcademyPostResetPasswordListener() {
                    @Override
                    public void onPostResetPasswordResponse(ARACADEMY_ERROR_ENUM error, ARAcademyResetPassword model) {
                        holder.result = model;
                        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_RESET_PASSWORD, holder));
                    }
                });
                holder.requestId = requestId;
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(REQUEST_RESET_PASSWORD, holder));
            }
        }
        return requestId;
    }

    @Nullable
    public RunInformation getRunInformation(@NonNull String uuid) {
        return mRunOfflineManager.getRunInformation(uuid);
    }

    /**
     * Unlike requestPilot, the pilot found here is passed to the listener without being cached.
     */
    public void requestPilotByUsername(@NonNull String username, @NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT_BY_USERNAME, holder));
        } else {
            try {
                mAcademyManager.asyncAuthGetPilotByUsername(username, new ARAcademyAuthGetPilotByUsernameListener() {
                    @Override
                    @WorkerThread
                    public void onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            holder.result = model;
                        } else {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT_BY_USERNAME, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PILOT_BY_USERNAME, holder));
            }
        }
    }

    /**
     * Serves the cached list when present. A fetched list is stored on the callback thread before
     * the result is posted.
     */
    public void requestAllCountry(@NonNull AcademyRequestListener listener) {
        final HandlerHolder holder = new HandlerHolder(listener);
        if (mCountryList != null) {
            holder.result = mCountryList;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_COUNTRY, holder));
        } else if (mAcademyManager == null) {
            holder.error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_COUNTRY, holder));
        } else {
            try {
                mAcademyManager.asyncGetAllCountry(new ARAcademyGetAllCountryListener() {
                    @Override
                    @WorkerThread
                    public void onGetAllCountryResponse(ARACADEMY_ERROR_ENUM error, ArrayList<ARAcademyCountry> modelArray) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            mCountryList = modelArray;
                            holder.result = modelArray;
                        } else {
                            holder.error = error;
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(REQUEST_COUNTRY, holder));
                    }
                });
            } catch (ARAcademyException e) {
                e.printStackTrace();
                holder.error = e.getError();
                mHandler.sendMessage(mHandler.obtainMessage(REQUEST_COUNTRY, holder));
            }
        }
    }

    @Nullable
    public ARAcademyProfile getProfile() {
        return mProfile;
    }

    /**
     * External setters; each change notifies the registered listener.
     */
    public void setProfile(@Nullable ARAcademyProfile profile) {
        mProfile = profile;
        notifyListener();
    }

    public void setAvatar(@Nullable RoundedBitmapDrawable avatar) {
        mAvatar = avatar;
        notifyListener();
    }

    @Nullable
    public ARAcademyManager getARAcademyManager() {
        return mAcademyManager;
    }

    /**
     * Calls onChange right away so that a new listener can read the current state without waiting
     * for the next change.
     */
    public void registerListener(@NonNull Listener listener) {
        mListener = listener;
        notifyListener();
    }

    /**
     * Clears only when the given listener is the current one, so a stale unregister cannot remove
     * a newer registration.
     */
    public void unregisterListener(@NonNull Listener listener) {
        if (listener == mListener) {
            mListener = null;
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onChange();
        }
    }

    /**
     * A connection error gets a fixed string whatever the field errors say; otherwise the field
     * errors become a multi-line text; with neither, the result is null.
     */
    @Nullable
    private String buildErrorMessage(@Nullable ARACADEMY_ERROR_ENUM error, @Nullable ARAcademyErrors academyErrors) {
        String message = null;
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION) {
            message = mContext.getString(R.string.academy_error_connection);
        } else if (academyErrors != null) {
            message = getAcademyErrorMsg(academyErrors);
        }
        return message;
    }

    /**
     * Adds one newline-terminated line per field that has a recognized code, in the order
     * username, password, email. For example, a username message starting 10002 and an email
     * message starting 21001 yield academy_error_invalid formatted with the username label,
     * followed by academy_error_email_not_associated. The result is empty when no field matches.
     */
    @NonNull
    private String getAcademyErrorMsg(@NonNull ARAcademyErrors academyErrors) {
        StringBuilder sb = new StringBuilder();
        int userNameError = checkGeneralErrorMessage(academyErrors.getUsername());
        if (userNameError != 0) {
            // The general strings take the field label as a format argument, so one resource
            // serves all three fields.
            sb.append(mContext.getString(userNameError,
                    mContext.getString(R.string.academy_login_username))).append("\n");
        }
        int passwordError = checkGeneralErrorMessage(academyErrors.getPassword());
        if (passwordError != 0) {
            sb.append(mContext.getString(passwordError,
                    mContext.getString(R.string.academy_login_password))).append("\n");
        }
        int emailError = checkGeneralErrorMessage(academyErrors.getEmail());
        if (emailError != 0) {
            sb.append(mContext.getString(emailError,
                    mContext.getString(R.string.academy_sign_up_email))).append("\n");
        } else {
            emailError = checkEmailErrorMessage(academyErrors.getEmail());
            if (emailError != 0) {
                sb.append(mContext.getString(emailError)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Maps a server message to a string resource by its leading code, testing prefixes in order. A
     * null or unmatched message gives 0, which callers read as no error; three prefixes share the
     * already-registered string.
     */
    @StringRes
    private static int checkGeneralErrorMessage(@Nullable String originMessage) {
        int errorResId = 0;
        if (originMessage != null) {
            if (originMessage.startsWith("10001")) {
                errorResId = R.string.academy_error_required;
            } else if (originMessage.startsWith("10002")) {
                errorResId = R.string.academy_error_invalid;
            } else if (originMessage.startsWith("10010")) {
                errorResId = R.string.academy_error_too_long;
            } else if (originMessage.startsWith("20001") || originMessage.startsWith("20002")
                    || originMessage.startsWith("22002")) {
                errorResId = R.string.academy_error_already_registered;
            }
        }
        return errorResId;
    }

    /**
     * Like checkGeneralErrorMessage, but for the two email codes; the resulting strings take no
     * format argument.
     */
    @StringRes
    private static int checkEmailErrorMessage(@Nullable String originMessage) {
        int errorResId = 0;
        if (originMessage != null) {
            if (originMessage.startsWith("21001")) {
                errorResId = R.string.academy_error_email_not_associated;
            } else if (originMessage.startsWith("21002")) {
                errorResId = R.string.academy_error_cannot_reset_password;
            }
        }
        return errorResId;
    }

    /**
     * Passes the status to both helpers, then logs in again when internet is up, the service is
     * bound and its session is down. isConnected can throw ARAcademyException, which is only
     * logged.
     */
    private void onNetworkChanged(boolean internetAvailable) {
        mInternetAvailable = internetAvailable;
        Log.d(TAG, "network available : " + mInternetAvailable);
        mRunOfflineManager.onNetworkChanged(mInternetAvailable);
        mDroneRegisterManager.onNetworkChanged(mInternetAvailable);
        try {
            if (mInternetAvailable && mAcademyManager != null && !mAcademyManager.isConnected()) {
                autoConnect();
            }
        } catch (ARAcademyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInternetStatusChanged(boolean isInternetAvailable) {
        onNetworkChanged(isInternetAvailable);
    }

    public boolean isInternetAvailable() {
        return mInternetAvailable;
    }

    /**
     * PUD download control is handed straight to RunOfflineManager; a null device service is
     * passed on as is.
     */
    public void startPudDownload(@Nullable ARDiscoveryDeviceService deviceService) {
        mRunOfflineManager.startPudDownload(deviceService);
    }

    public void stopPudDownload() {
        mRunOfflineManager.stopPudDownload();
    }

    @SuppressLint("HandlerLeak")
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_PROFILE:
                    // obj is null when the profile fetch failed, which clears the cached profile.
                    mProfile = (ARAcademyProfile) msg.obj;
                    notifyListener();
                    break;
                default:
                    HandlerHolder holder = (HandlerHolder) msg.obj;
                    // A non-null error means failure. An authentication error also removes the
                    // saved credentials, so autoConnect will not retry them.
                    if (holder.error != null) {
                        if (holder.error == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION) {
                            setConnected(false);
                        }
                        holder.listener.onError(holder.error, holder.result);
                    } else {
                        // Side effects run before onSuccess so that the listener already sees the
                        // new state: a successful connection marks the session and fetches the
                        // profile, and a fetched pilot is cached.
                        switch (msg.what) {
                            case REQUEST_CONNECTION:
                                setConnected(true);
                                requestProfile();
                                break;
                            case REQUEST_PILOT:
                                mPilot = (ARAcademyPilot) holder.result;
                                break;
                        }
                        holder.listener.onSuccess(holder.result);
                    }

                    // Only holders that received an id are removed; removing an id that is not in
                    // the list changes nothing.
                    if (holder.requestId != REQUEST_ID_ERROR) {
                        mRunningRequests.remove(Integer.valueOf(holder.requestId));
                    }
                    break;
            }
        }
    };

    @NonNull
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAcademyManager = null;
            mProfile = null;
            if (mDownloadAvatarTask != null) {
                mDownloadAvatarTask.cancel(true);
            }
            mAvatar = null;
            mPilot = null;
            mCountryList = null;
            notifyListener();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAcademyManager = ((ARAcademyManager.LocalBinder) service).getService();

            boolean alreadyConnected = false;
            try {
                alreadyConnected = mAcademyManager.isConnected();
                if (alreadyConnected) {
                    mRunOfflineManager.onAcademyConnected(mAcademyManager, mAcademyManager.GetUserName());
                    mDroneRegisterManager.onAcademyConnected(mAcademyManager);
                }
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }

            if (alreadyConnected) {
                requestProfile();
            } else if (mInternetAvailable) {
                autoConnect();
            }
        }
    };

    @NonNull
    private final ARAcademyAuthGetProfileListener mProfileListener = new ARAcademyAuthGetProfileListener() {
        @Override
        @WorkerThread
        public void onAuthGetProfileResponse(ARACADEMY_ERROR_ENUM error, ARAcademyProfile profile) {
            ARAcademyProfile result = error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK ? profile : null;
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PROFILE, result));
        }
    };

    @NonNull
    private final Runnable mStopAcademyServiceRunnable = new Runnable() {
        @Override
        public void run() {
            mContext.unbindService(mServiceConnection);
            mAcademyManager = null;
        }
    };

    @NonNull
    private final RunOfflineManager.Listener mOffLineListener = new RunOfflineManager.Listener() {
        @Override
        public void onChange() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListener();
                }
            });
        }

        @Override
        public void onRunAdded() {
            incrementUnreadFlightCount();
        }
    };

    /**
     * Downloads an avatar off the main thread, shapes it into a round drawable and hands the
     * result to every listener collected before the task finished.
     */
    private class DownloadAvatarTask extends AsyncTask<String, Void, RoundedBitmapDrawable> {

        private static final int CACHE_ALLOWED = 0;

        private static final int NO_CACHE = 1;

        /**
         * Prefix joined to the avatar name taken from a profile to form the download URL.
         */
        private static final String URL_AVATAR = "http://academy.example/media/";

        @NonNull
        private final List<AcademyRequestListener> mListeners;

        @NonNull
        private ARACADEMY_ERROR_ENUM mError;

        boolean mCacheAllowed;

        public DownloadAvatarTask(@NonNull AcademyRequestListener listener, int cacheStrategy) {
            mListeners = new ArrayList<>();
            mError = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
            addListener(listener);
            mCacheAllowed = cacheStrategy == CACHE_ALLOWED;
        }

        @MainThread
        public void addListener(@NonNull AcademyRequestListener listener) {
            mListeners.add(listener);
        }

        /**
         * Only the first argument is used. A null bitmap sets a connection error. If shaping a
         * loaded bitmap throws, the exception is logged and null is returned while mError stays
         * OK, so onPostExecute reports success with a null drawable.
         */
        @Override
        @WorkerThread
        protected RoundedBitmapDrawable doInBackground(String... avatarNames) {
            String avatarUrl = null;
            if (avatarNames[0] != null) {
                avatarUrl = URL_AVATAR + avatarNames[0];
            }
            Bitmap bitmap = Avatar.getAvatar(mContext, avatarUrl, mCacheAllowed);
            if (bitmap == null) {
                mError = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CONNECTION;
            }
            if (bitmap != null) {
                int avatarSize = (int) mContext.getResources().getDimension(R.dimen.profile_avatar_size);
                try {
                    // Centre-crops to a square of the avatar dimension; a corner radius of half
                    // the side then turns it into a circle. For example, a size of 96 px gives a
                    // radius of 48, and 97 px also gives 48 through integer division.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, avatarSize, avatarSize);
                    bitmap = Exif2Interface.handleOrientation(bitmap, avatarUrl);
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                    drawable.setCornerRadius(avatarSize / 2);
                    drawable.setAntiAlias(true);
                    drawable.setDither(true);
                    return drawable;
                } catch (Exception e) {
                    Log.w(TAG, "Could not load avatar", e);
                }
            }
            return null;
        }

        @Override
        @MainThread
        protected void onPostExecute(RoundedBitmapDrawable avatar) {
            if (mError != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                for (AcademyRequestListener listener : mListeners) {
                    listener.onError(mError, null);
                }
            } else {
                // Only the own avatar task fills the cache; another pilot's picture is only handed over.
                if (mDownloadAvatarTask == this) {
                    mAvatar = avatar;
                }
                for (AcademyRequestListener listener : mListeners) {
                    listener.onSuccess(avatar);
                }
            }
            mListeners.clear();
            if (mDownloadAvatarTask == this) {
                mDownloadAvatarTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            for (AcademyRequestListener listener : mListeners) {
                listener.onError(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED, null);
            }
            mListeners.clear();
            if (mDownloadAvatarTask == this) {
                mDownloadAvatarTask = null;
            }
        }
    }

    /**
     * A coarse change signal carrying no data; the receiver re-reads the getters it cares about.
     */
    public interface Listener {

        void onChange();
    }

    /**
     * A mutable envelope for one request. The callback thread fills error and result and then
     * sends it as Message.obj; a null error means success.
     */
    private static class HandlerHolder {

        @NonNull
        public final AcademyRequestListener listener;

        @Nullable
        public ARACADEMY_ERROR_ENUM error;

        public int requestId;

        @Nullable
        public Object result;

        public HandlerHolder(@NonNull AcademyRequestListener listener) {
            this.requestId = REQUEST_ID_ERROR;
            this.listener = listener;
        }
    }

    /**
     * Holds its owner only weakly, so a pending request does not keep it reachable; get() on
     * mWeakReference returns null once the owner is collected. onError's extra is the holder
     * result, such as createProfile's message string.
     */
    public static abstract class AcademyRequestListener<T, R> {

        @NonNull
        protected final WeakReference<T> mWeakReference;

        public AcademyRequestListener(@NonNull T ref) {
            mWeakReference = new WeakReference<>(ref);
        }

        public abstract void onSuccess(@Nullable R result);

        public abstract void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object extra);
    }

    /**
     * Ignores both outcomes; used where only the handler's side effects matter, as in autoConnect.
     */
    public static class EmptyRequestListener<T> extends AcademyRequestListener<T, Void> {

        public EmptyRequestListener(@NonNull T ref) {
            super(ref);
        }

        @Override
        public void onSuccess(@Nullable Void result) {

        }

        @Override
        public void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object extra) {

        }
    }
}
