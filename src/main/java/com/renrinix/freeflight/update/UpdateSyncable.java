/*
 * Refreshes cached firmware data in the private firmware_checker SharedPreferences from an HTTPS
 * update service, either from a sync run, which counts as automatic, or from checkUpdates called
 * directly with a manual flag. checkUpdates first throttles on the timestamp of the last fully
 * successful run. Then doWork asks for the latest version with one request per distinct product,
 * and only if all of those succeed it fetches the firmware blacklist. Each response is a single
 * pipe-separated line whose first field is a result code, and parsed values go into per-product
 * preference keys supplied by FirmwareVersionChecker. A local broadcast announces a stored
 * blacklist, and forceNextUpdateCheck clears the timestamp so the next call runs.
 */
package com.renrinix.freeflight.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.user.UserProduct;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.FirmwareVersionChecker;
import com.renrinix.freeflight.util.sync.ISyncable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSyncable implements ISyncable {

    //--- Private constants - -----------------------------------------------------------------------------------------
    private static final String PARAM_PLATFORM_NAME = "Android";

    private static final String UPDATE_URL_SCHEME = "https";
    private static final String UPDATE_URL_AUTHORITY = "download.example";
    private static final String UPDATE_DRONES_PATH = "Drones";

    private static final String UPDATE_PHP_FILE = "update.php";
    private static final String PARAM_PRODUCT = "product";
    private static final String PARAM_SERIALNO = "serialNo";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_PLATFORM = "platform";
    private static final String PARAM_APP_VERSION = "appVersion";

    private static final String BLACKLIST_PHP_FILE = "firmware_blacklist.php";

    /**
     * split takes a regular expression, so the pipe is escaped; String.split also drops trailing
     * empty fields.
     */
    private static final String RESULT_SEPARATOR = "\\|";
    private static final String RESULT_OK = "0";
    private static final String RESULT_ERROR_APP_VERSION_OUT_TO_DATE = "3";
    private static final String RESULT_UPDATE = "5";

    private static final String DEFAULT_SERIALNO = "0000";

    /**
     * One hour for manual checks; seven days, 604800000 ms and still within int range, for
     * automatic ones.
     */
    private static final int MANUAL_CHECK_DELAY_MILLIS = (60 * 60 * 1000);
    private static final int AUTO_CHECK_DELAY_MILLIS = (7 * 24 * 60 * 60 * 1000);

    private static final String TAG = "UpdateSyncable";

    /**
     * Action of the local broadcast sent once new blacklist sets have been written.
     */
    public static final String BLACKLIST_UPDATED_INTENT_FILTER = "com.renrinix.freeflight3" + ".blacklist_updated";

    /**
     * Queried only when the user has no known drones or remote controllers yet.
     */
    private static final ARDISCOVERY_PRODUCT_ENUM[] PRODUCTS_TO_CHECK = new ARDISCOVERY_PRODUCT_ENUM[] {
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2,
        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_TINOS
    };

    //--- ISyncable interface - ---------------------------------------------------------------------------------------
    @Override
    public boolean onPerformSync(@NonNull Context context) {
        // Sync runs count as automatic, so they use the seven-day throttle.
        return checkUpdates(context, false);
    }

    //--- Public methods - --------------------------------------------------------------------------------------------
    /**
     * Checks for new updates
     *
     * <p>
     *  Checks are a bit heavy and will only run if new version checks time has elapsed
     *  (depending if update is manual or auto).
     * </p>
     *
     * @param context android context.
     * @param manual true be update performed manually.
     * @return true if update was successful.
     */
    public boolean checkUpdates(@NonNull Context context, boolean manual) {
        boolean updateOk;

        final SharedPreferences sharedPrefs = context.getSharedPreferences("firmware_checker", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the age equals the current time and always passes the
        // throttle.
        long timeSinceLastUpdate = System.currentTimeMillis() -
                sharedPrefs.getLong("last_successful_versions_update", 0);
        long maxAllowedElapsedTime = manual ? MANUAL_CHECK_DELAY_MILLIS : AUTO_CHECK_DELAY_MILLIS;
        // Only a positive age below the limit skips work, so a clock set back makes the age
        // negative and forces a check. Example: a manual call 30 minutes after the last success
        // returns true without any request, while an automatic call 8 days later runs doWork.
        if (timeSinceLastUpdate > 0L &&  timeSinceLastUpdate < maxAllowedElapsedTime) {
            // delay not elapsed since last successful check.
            // don't check again (quite a heavy operation).
            // we consider that operation succeeded if previous one was OK.
            updateOk = true;
        } else {
            updateOk = doWork(context, sharedPrefs);
            Log.d(TAG, "checkUpdates result: " + updateOk);
        }

        return updateOk;
    }

    //--- Private methods - -------------------------------------------------------------------------------------------
    private boolean doWork(@NonNull Context context, @NonNull SharedPreferences sharedPrefs) {
        // Starts true so that the &= chain below ends false if any single product check fails.
        boolean updateOk = true;

        final UserSettings userSettings = CoreManager.getInstance().getUserSettings();
        final List<UserProduct> userProducts = new ArrayList<>();
        userProducts.addAll(userSettings.getKnownDrones());
        userProducts.addAll(userSettings.getKnownRemoteCtrls());

        if (userProducts.isEmpty()) {
            // not user intervention yet.
            // get version of all known products.
            for (ARDISCOVERY_PRODUCT_ENUM product : PRODUCTS_TO_CHECK) {
                // &= still evaluates getLastVersion each time, so every product is queried even
                // after one fails.
                updateOk &= getLastVersion(sharedPrefs, product);
            }
        } else {
            // only check version of known products to lighten a bit update.
            Set<ARDISCOVERY_PRODUCT_ENUM> checkedProducts = new HashSet<>();
            for (UserProduct userProduct : userProducts) {
                final ARDISCOVERY_PRODUCT_ENUM product = userProduct.getProduct();
                if (!checkedProducts.contains(product)) {
                    checkedProducts.add(product);
                    updateOk &= getLastVersion(sharedPrefs, product);
                }
            }
        }

        // The blacklist is fetched only when every version check succeeded, and a blacklist
        // failure also fails the run.
        if (updateOk) {
            updateOk = getBlacklistedVersions(context, sharedPrefs);
        }

        // The timestamp is written only on full success, so a failed run leaves the throttle
        // unchanged and the next call retries.
        if (updateOk) {
            sharedPrefs.edit().putLong("last_successful_versions_update", System.currentTimeMillis()).apply();
        }

        return updateOk;
    }

    private boolean getBlacklistedVersions(@NonNull Context context, @NonNull SharedPreferences prefs) {
        boolean updateOk = false;
        final String urlString = getBlacklistVersionsUrl();
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlString);
            // Only the first line of the response is read; an empty response gives null, which the
            // parser treats as failure.
            bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = bufferedReader.readLine();

            updateOk = parseBlacklistVersions(prefs, line);
            if (updateOk) {
                // The broadcast goes out only after the new sets have been handed to the editor.
                Intent blacklistUpdatedIntent = new Intent(BLACKLIST_UPDATED_INTENT_FILTER);
                LocalBroadcastManager.getInstance(context).sendBroadcast(blacklistUpdatedIntent);
            }

        } catch (IOException e) {
            // retrieval failed, result stays false
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return updateOk;
    }

    @NonNull
    private String getBlacklistVersionsUrl() {
        Uri versionsUri = new Uri.Builder()
            .scheme(UPDATE_URL_SCHEME)
            .authority(UPDATE_URL_AUTHORITY)
            .appendPath(UPDATE_DRONES_PATH)
            .appendPath(BLACKLIST_PHP_FILE)
            .appendQueryParameter(PARAM_PLATFORM, PARAM_PLATFORM_NAME)
            .appendQueryParameter(PARAM_APP_VERSION, BuildConfig.VERSION_NAME)
            .build();

        return versionsUri.toString();
    }

    /**
     * Expects a line of the form code|json, where the JSON object maps hexadecimal product ids to
     * arrays of blacklisted version strings.
     */
    private boolean parseBlacklistVersions(@NonNull SharedPreferences prefs, @Nullable String line) {
        boolean updateOk = true;
        if (line == null) {
            updateOk = false;
        } else {
            String[] version = line.split(RESULT_SEPARATOR);
            // A line without a separator, such as a bare code, counts as failure even when the
            // code is RESULT_OK.
            if (version.length < 2) {
                updateOk = false;
            } else {
                try {
                    switch (version[0]) {
                        case RESULT_OK :
                            JSONObject jsonObject = new JSONObject(version[1]);
                            final SharedPreferences.Editor editor = prefs.edit();
                            for (Iterator productIds = jsonObject.keys(); productIds.hasNext(); ) {
                                final String productId = (String)productIds.next();
                                // Keys are parsed in base 16, so the key "0a1f" gives 2591.
                                final ARDISCOVERY_PRODUCT_ENUM productEnum = ARDiscoveryService.getProductFromProductID(Integer.parseInt(productId, 16));
                                String sharedPrefKey = FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(productEnum);
                                // Products without a blacklist preference key are skipped. For the
                                // rest, the stored set is replaced by this response's versions,
                                // and products absent from the JSON keep their old sets.
                                if (sharedPrefKey != null) {
                                    JSONArray values = jsonObject.getJSONArray(productId);
                                    HashSet<String> blacklistedVersions = new HashSet<>();
                                    for (int i = 0; i < values.length(); i++) {
                                       blacklistedVersions.add(values.getString(i));
                                    }
                                    editor.putStringSet(sharedPrefKey, blacklistedVersions);
                                }
                            }
                            // All sets are written in one apply, so when a JSONException is thrown
                            // earlier, apply is never reached and nothing is stored.
                            editor.apply();
                            break;
                        default:
                            // Any code other than RESULT_OK, including RESULT_UPDATE, is a failure
                            // for the blacklist.
                            updateOk = false;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parseBlacklistVersions.JSONException", e);
                    updateOk = false;
                }
            }
        }
        return updateOk;
    }

    private boolean getLastVersion(@NonNull SharedPreferences prefs, @NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        // Stays false when FirmwareVersionChecker has no version key for the product; no request
        // is made, and the whole doWork run then fails.
        boolean updateOk = false;
        final String versionSharedPrefName = FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(product);
        if (versionSharedPrefName != null) {
            final String urlString = getVersionUrl(product);
            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(urlString);
                bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
                String line = bufferedReader.readLine();

                updateOk = parseVersion(prefs, versionSharedPrefName, line);

            } catch (IOException e) {
                // retrieval failed, result stays false
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

        return updateOk;
    }

    @NonNull
    private String getVersionUrl(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        // The product id is written as four lowercase hex digits, so 0x1a becomes "001a"; the
        // result is used both in the path and in the product parameter.
        String productId = String.format("%04x", ARDiscoveryService.getProductID(product));

        Uri versionsUri = new Uri.Builder()
            .scheme(UPDATE_URL_SCHEME)
            .authority(UPDATE_URL_AUTHORITY)
            .appendPath(UPDATE_DRONES_PATH)
            .appendPath(productId)
            .appendPath(UPDATE_PHP_FILE)
            .appendQueryParameter(PARAM_PRODUCT, productId)
            .appendQueryParameter(PARAM_SERIALNO, DEFAULT_SERIALNO)
            .appendQueryParameter(PARAM_VERSION, "0.0.0")
            .appendQueryParameter(PARAM_PLATFORM, PARAM_PLATFORM_NAME)
            .appendQueryParameter(PARAM_APP_VERSION, BuildConfig.VERSION_NAME)
            .build();

        return versionsUri.toString();
    }

    private boolean parseVersion(@NonNull SharedPreferences prefs, @NonNull String versionSharedPrefName,
            @Nullable String line) {
        boolean updateOk = true;
        if (line == null) {
            updateOk = false;
        } else {
            String[] version = line.split(RESULT_SEPARATOR);
            if (version.length < 2) {
                updateOk = false;
            } else {
                // Every accepted code needs at least two fields; RESULT_OK and
                // RESULT_ERROR_APP_VERSION_OUT_TO_DATE succeed without writing anything.
                switch (version[0]) {
                    case RESULT_OK :
                        // no new version.
                        break;
                    // Example: the line "5|x|y" splits into three fields, and "y" is stored under
                    // versionSharedPrefName.
                    case RESULT_UPDATE :
                        // new version is available, stored from the last field of the result.
                        prefs.edit().putString(versionSharedPrefName, version[version.length-1]).apply();
                        break;
                    case RESULT_ERROR_APP_VERSION_OUT_TO_DATE :
                        // Application version is out to date but we're not interested in retrieving the message
                        break;
                    default:
                        updateOk = false;
                        break;
                }
            }
        }
        return updateOk;
    }

    /**
     * Removing the timestamp makes the next checkUpdates read 0 and run doWork, whether the call
     * is manual or automatic.
     */
    public static void forceNextUpdateCheck(@NonNull Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences("firmware_checker",
                Context.MODE_PRIVATE);
        sharedPrefs.edit()
                .remove("last_successful_versions_update").apply();
    }
}
