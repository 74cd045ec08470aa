package com.renrinix.freeflight.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.TreeMap;

/**
 * The marketing offers the app knows, kept in the "offers" preferences (offer id to its text).
 */
public class OfferManager {

    private static final String OFFERS_SHARED_PREFERENCES_NAME = "offers";

    @NonNull
    private final SharedPreferences mPreferences;

    public OfferManager(@NonNull Context context) {
        mPreferences = context.getSharedPreferences(OFFERS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the offers by id, in id order
     */
    @NonNull
    public Map<String, String> getOffers() {
        final Map<String, String> offers = new TreeMap<>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                offers.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return offers;
    }

    @Nullable
    public String getOfferText(@Nullable String offerId) {
        return offerId == null ? null : mPreferences.getString(offerId, null);
    }
}
