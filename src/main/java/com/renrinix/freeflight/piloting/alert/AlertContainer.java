package com.renrinix.freeflight.piloting.alert;

import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alerts a drone reports, as {type, level} pairs: type 4 is the battery (level 2 low, 3
 * critical).
 */
public class AlertContainer {

    public static final int TYPE_BATTERY = 4;

    @NonNull
    private int[] mAlerts = new int[0];

    /**
     * Replaces the alerts with these {type, level} pairs.
     *
     * @return whether they changed
     */
    public synchronized boolean setAlerts(@NonNull int[] typeLevelPairs) {
        if (Arrays.equals(mAlerts, typeLevelPairs)) {
            return false;
        }
        mAlerts = typeLevelPairs.clone();
        return true;
    }

    public synchronized boolean hasOneAlert(int type, int level) {
        for (int i = 0; i + 1 < mAlerts.length; i += 2) {
            if (mAlerts[i] == type && mAlerts[i + 1] == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param criticalOnly whether to keep the critical alerts (level 3 and above) only
     * @return a new list, which the caller may add to
     */
    @NonNull
    public synchronized List<Alert> getGenericAlerts(boolean criticalOnly) {
        final List<Alert> alerts = new ArrayList<>();
        for (int i = 0; i + 1 < mAlerts.length; i += 2) {
            final int type = mAlerts[i];
            final int level = mAlerts[i + 1];
            if (criticalOnly && level < 3) {
                continue;
            }
            final int message = messageOf(type, level);
            if (message != 0) {
                alerts.add(new Alert(type, level, message));
            }
        }
        return alerts;
    }

    private static int messageOf(int type, int level) {
        if (type == TYPE_BATTERY) {
            return level >= 3 ? R.string.alert_battery_critical : R.string.alert_battery_low;
        }
        return R.string.alert_generic;
    }
}
