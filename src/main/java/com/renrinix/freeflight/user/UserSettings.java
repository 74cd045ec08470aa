package com.renrinix.freeflight.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drones and remote controls the user has connected, and the current drone, kept in
 * SharedPreferences.
 */
public class UserSettings {

    private static final String TAG = "UserSettings";
    private static final String SHARED_PREFERENCES_NAME = "user_settings";
    private static final String KNOWN_DRONES_KEY = "known_drones";
    private static final String KNOWN_REMOTE_CTRLS_KEY = "known_remote_ctrls";
    private static final String CURRENT_DRONE_ID_KEY = "current_drone_id";

    public interface OnUserDroneChangeListener {
        void onChange();
    }

    @NonNull
    private final SharedPreferences mSharedPreferences;
    @NonNull
    private final List<UserDrone> mKnownDrones = new ArrayList<>();
    @NonNull
    private final List<UserRemoteCtrl> mKnownRemoteCtrls = new ArrayList<>();
    @NonNull
    private final CopyOnWriteArrayList<OnUserDroneChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public UserSettings(@NonNull Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (JSONObject json : read(KNOWN_DRONES_KEY)) {
            mKnownDrones.add(new UserDrone(json.optString("uid"), ARDISCOVERY_PRODUCT_ENUM.valueOf(json.optString("product")), json.optString("name")));
        }
        for (JSONObject json : read(KNOWN_REMOTE_CTRLS_KEY)) {
            mKnownRemoteCtrls.add(new UserRemoteCtrl(json.optString("uid"), ARDISCOVERY_PRODUCT_ENUM.valueOf(json.optString("product")), json.optString("name")));
        }
    }

    public void addOnUserDroneChangeListener(@NonNull OnUserDroneChangeListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeOnUserDroneChangeListener(@NonNull OnUserDroneChangeListener listener) {
        mListeners.remove(listener);
    }

    @NonNull
    public synchronized List<UserProduct> getKnownDrones() {
        return new ArrayList<UserProduct>(mKnownDrones);
    }

    @NonNull
    public synchronized List<UserProduct> getKnownRemoteCtrls() {
        return new ArrayList<UserProduct>(mKnownRemoteCtrls);
    }

    /**
     * Uid of the last drone that connected, or null before the first one.
     */
    @Nullable
    public String getCurrentDroneId() {
        return mSharedPreferences.getString(CURRENT_DRONE_ID_KEY, null);
    }

    /**
     * Records a drone that connects as known (replacing an older record of the same uid) and as
     * the current drone, and tells the listeners.
     */
    @NonNull
    public UserDrone addKnownDrone(@NonNull String uid, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        UserDrone drone = new UserDrone(uid, product, name);
        synchronized (this) {
            replace(mKnownDrones, drone);
            write(KNOWN_DRONES_KEY, mKnownDrones);
            mSharedPreferences.edit().putString(CURRENT_DRONE_ID_KEY, uid).apply();
        }
        for (OnUserDroneChangeListener listener : mListeners) {
            listener.onChange();
        }
        return drone;
    }

    /**
     * Records a remote control that connects as known, replacing an older record of the same uid.
     */
    @NonNull
    public synchronized UserRemoteCtrl addKnownRemoteCtrl(@NonNull String uid, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name) {
        UserRemoteCtrl remoteCtrl = new UserRemoteCtrl(uid, product, name);
        replace(mKnownRemoteCtrls, remoteCtrl);
        write(KNOWN_REMOTE_CTRLS_KEY, mKnownRemoteCtrls);
        return remoteCtrl;
    }

    private static <T extends UserProduct> void replace(@NonNull List<T> products, @NonNull T product) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getUid().equals(product.getUid())) {
                products.set(i, product);
                return;
            }
        }
        products.add(product);
    }

    @NonNull
    private List<JSONObject> read(@NonNull String key) {
        List<JSONObject> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mSharedPreferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable " + key, e);
        }
        return result;
    }

    private void write(@NonNull String key, @NonNull List<? extends UserProduct> products) {
        JSONArray array = new JSONArray();
        try {
            for (UserProduct product : products) {
                array.put(new JSONObject().put("uid", product.getUid())
                        .put("product", product.getProduct().name())
                        .put("name", product.getName()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot write " + key, e);
        }
        mSharedPreferences.edit().putString(key, array.toString()).apply();
    }
}
