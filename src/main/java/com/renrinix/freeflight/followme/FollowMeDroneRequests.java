package com.renrinix.freeflight.followme;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.alert.Alert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the drone reports as missing for a follow me piloting mode (1 look at, 2 follow): request
 * types 2 drone GPS accuracy, 3 device GPS accuracy, 4 barometer missing, 5 too far from the
 * target, 6 altitude out of range.
 */
public class FollowMeDroneRequests {

    public static final int REQUEST_DRONE_GPS_ACCURACY = 2;
    public static final int REQUEST_DEVICE_GPS_ACCURACY = 3;
    public static final int REQUEST_BAROMETER = 4;
    public static final int REQUEST_TOO_FAR = 5;
    public static final int REQUEST_ALTITUDE = 6;

    /**
     * Alert types of follow me requests are offset so that they do not meet the drone's own.
     */
    public static final int ALERT_TYPE_OFFSET = 100;

    @NonNull
    private final SparseArray<Set<Integer>> mRequests = new SparseArray<>();

    /**
     * Replaces the requests of a piloting mode.
     */
    public synchronized void setRequestTypes(int pilotingMode, @NonNull Collection<Integer> requestTypes) {
        mRequests.put(pilotingMode, new HashSet<>(requestTypes));
    }

    public synchronized boolean hasOneRequestType(int pilotingMode, int requestType) {
        final Set<Integer> requests = mRequests.get(pilotingMode);
        return requests != null && requests.contains(requestType);
    }

    /**
     * @return the alerts of the requests of a piloting mode, most serious first
     */
    @NonNull
    public synchronized List<Alert> getFollowMeAlerts(int pilotingMode) {
        final Set<Integer> requests = mRequests.get(pilotingMode);
        final List<Alert> alerts = new ArrayList<>();
        if (requests == null) {
            return alerts;
        }
        final List<Integer> sorted = new ArrayList<>(requests);
        Collections.sort(sorted);
        for (int type : sorted) {
            final int message;
            switch (type) {
                case REQUEST_DRONE_GPS_ACCURACY:
                    message = R.string.follow_me_alert_drone_gps;
                    break;
                case REQUEST_DEVICE_GPS_ACCURACY:
                    message = R.string.follow_me_alert_device_gps;
                    break;
                case REQUEST_BAROMETER:
                    message = R.string.follow_me_alert_barometer;
                    break;
                case REQUEST_TOO_FAR:
                    message = R.string.follow_me_alert_too_far;
                    break;
                case REQUEST_ALTITUDE:
                    message = R.string.follow_me_alert_altitude;
                    break;
                default:
                    continue;
            }
            // The barometer is only an improvement; the others stop follow me.
            alerts.add(new Alert(ALERT_TYPE_OFFSET + type, type == REQUEST_BAROMETER ? 1 : 2, message));
        }
        return alerts;
    }
}
