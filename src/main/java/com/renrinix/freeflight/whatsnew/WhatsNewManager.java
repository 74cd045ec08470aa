/*
 * Decides whether to show a "what's new" screen after an update. checkVersionUpdate reads the
 * app's versionName and parses the bundled versions asset into Version objects whose features
 * carry resource IDs resolved by name. It then picks the first entry whose name starts with the
 * first three characters of the app version. If that name is not in the known-versions set kept in
 * SharedPreferences, it starts the history and detail screens together. It never records the
 * version itself, so until addToKnownVersions is called with that name, each check starts the
 * screens again.
 */
package com.renrinix.freeflight.whatsnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.whatsnew.model.Feature;
import com.renrinix.freeflight.whatsnew.model.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewManager {

    private static final String SHARED_PREF_NAME = "whatsnew";
    private static final String SHARED_PREF_KNOWN_VERSION_NAMES = "known_version_names";

    /**
     * Sentinel returned by getMatchingVersionIndex when no list entry matches; it is never a valid
     * list index.
     */
    private static final int NO_MATCHING_VERSION = -1;

    private static final String VERSIONS_FILE = "whats_new/versions.json";

    public static void checkVersionUpdate(@NonNull final Context context) {
        Set<String> knownVersions = getKnownVersionNames(context);
        String currentVersion;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        List<Version> versions = getVersionList(context);
        // A null list (unreadable or malformed asset) or an empty one skips the check entirely.
        if(versions != null && versions.size() > 0) {
            int matchingVersionIndex = getMatchingVersionIndex(currentVersion, versions);
            if (matchingVersionIndex != NO_MATCHING_VERSION && !knownVersions.contains(versions.get(matchingVersionIndex).name)) {
                // Both intents start as one back stack, with the detail screen for the matched
                // version on top and the history screen beneath it, so leaving the detail screen
                // returns to the history.
                context.startActivities(new Intent[]{
                    WhatsNewHistoryActivity.getStartingIntent(context), 
                    WhatsNewActivity.getStartingIntent(context, versions.get(matchingVersionIndex))
                });
            }
        }
    }

    private static int getMatchingVersionIndex(@NonNull final String currentAppVersion, @NonNull final List<Version> versions) {
        // Only the first three characters are compared, so app version "4.2.1" matches an entry
        // named "4.2" or "4.2.0", and the first such entry in file order wins.
        String additionalShortVersion = currentAppVersion.substring(0, 3);
        int matchingIndex = NO_MATCHING_VERSION;
        for(int i = 0; i != versions.size(); i++) {
            if(versions.get(i).name.startsWith(additionalShortVersion)){
                matchingIndex = i;
                break;
            }
        }
        return matchingIndex;
    }

    @NonNull
    public static Set<String> getKnownVersionNames(@NonNull final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // With no saved set, a new empty set is returned, so callers can test membership without a
        // null check.
        return prefs.getStringSet(SHARED_PREF_KNOWN_VERSION_NAMES, new HashSet<String>());
    }

    public static void addToKnownVersions(@NonNull final Context context, @NonNull final String versionName) {
        Set<String> versionNames = getKnownVersionNames(context);
        if(!versionNames.contains(versionName)) {
            versionNames.add(versionName);
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // clear() wipes every key in the "whatsnew" preferences file before the set is written
            // back, and apply() saves asynchronously.
            prefs.edit().clear().putStringSet(SHARED_PREF_KNOWN_VERSION_NAMES, versionNames).apply();
        }
    }

    @Nullable
    public static List<Version> getVersionList(@NonNull final Context context) {
        List<Version> versionList = null;
        try {
            String versionsJson = loadString(context, VERSIONS_FILE);
            // loadString returns null on a read error, which leaves the result null.
            if(versionsJson != null) {
                JSONArray jVersions = new JSONArray(versionsJson);
                versionList = new ArrayList<>(jVersions.length());
                for(int i = 0; i < jVersions.length(); i++) {
                    JSONObject jVersion = jVersions.getJSONObject(i);
                    // Each version object needs a "features" array and a "version" string; a
                    // missing key throws, and the catch below then discards the whole list, not
                    // just that entry.
                    JSONArray jFeatures = jVersion.getJSONArray("features");
                    List<Feature> features = new ArrayList<>(jFeatures.length());
                    for(int j = 0; j < jFeatures.length(); j++) {
                        JSONObject jFeature = jFeatures.getJSONObject(j);
                        Feature feature = new Feature();
                        feature.titleRes = getStringResByName(context, jFeature.getString("title_second_identifier"));
                        feature.textRes = getStringResByName(context, jFeature.getString("text_second_identifier"));
                        feature.imageRes = getDrawableResByName(context, jFeature.getString("img"));
                        // getIdentifier returns 0 for unknown names, so a feature whose title,
                        // text or image resource does not exist is silently dropped while its
                        // version is kept.
                        if(feature.titleRes != 0 && feature.textRes != 0 && feature.imageRes != 0) {
                            features.add(feature);
                        }
                    }

                    Version version = new Version();
                    version.name = jVersion.getString("version");
                    version.features = features;

                    versionList.add(version);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            versionList = null;
        }
        return versionList;
    }

    @Nullable
    private static String loadString(@NonNull final Context context, @NonNull final String fileName) {
        AssetManager assetManager = context.getAssets();
        // readLine strips line terminators, so the returned text is the file's lines joined
        // without separators.
        String out = null;
        BufferedReader reader = null;
        try {
            InputStream inputStream = assetManager.open(fileName);

            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder buf = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }

            out = buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null if opening or reading the asset failed.
        return out;
    }

    private static int getDrawableResByName(@NonNull final Context context, @NonNull final String resName) {
        // Looks the name up among drawable resources of this app's package and yields 0 when none
        // exists.
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    private static int getStringResByName(@NonNull final Context context, @NonNull final String resName) {
        // Same lookup for string resources; a 0 result excludes the feature in getVersionList.
        return context.getResources().getIdentifier(resName, "string", context.getPackageName());
    }
}
