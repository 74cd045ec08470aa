/*
 * Drives the HUD telemetry bar. The constructor finds the value text views inside the given view,
 * keeps the flying button and a MetricsServant for formatting, and starts every value at the
 * no-value text. Each update method sets one field's text, and for battery, altitude, distance and
 * GPS it also picks a normal, warning or alert colour. attachAction wraps each flying command so
 * that the optional listener hears the button state before the command runs.
 */
package com.renrinix.freeflight.piloting.ui.telemetry;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.widget.DroneFlyingButtonView;
import com.renrinix.freeflight.util.ui.MetricsServant;

/**
 * The telemetry bar of the HUD: battery, altitude, speed, distance, GPS, signal, remote, and the
 * take-off / landing button.
 */
public class TelemetryUIController {

    /**
     * Told when the flying button is clicked, before its command runs.
     */
    public interface TelemetryListener {
        void onFlyingButtonClick(int buttonState);
    }

    @NonNull
    private final View mTelemetryView;
    @NonNull
    private final TextView mBatteryView;
    @NonNull
    private final TextView mAltitudeView;
    @NonNull
    private final TextView mSpeedView;
    @NonNull
    private final TextView mDistanceView;
    @NonNull
    private final TextView mGpsView;
    @NonNull
    private final TextView mRssiView;
    @NonNull
    private final TextView mRemoteView;
    @NonNull
    private final DroneFlyingButtonView mFlyingButton;
    @NonNull
    private final MetricsServant mMetricsServant;
    /**
     * Optional and replaceable at any time; the wrapper made in attachAction reads it when the
     * button is clicked, not when the action is attached.
     */
    @Nullable
    private TelemetryListener mTelemetryListener;

    public TelemetryUIController(@NonNull View telemetryView, @NonNull DroneFlyingButtonView flyingButton) {
        mTelemetryView = telemetryView;
        mBatteryView = (TextView) telemetryView.findViewById(R.id.text_telemetry_battery);
        mAltitudeView = (TextView) telemetryView.findViewById(R.id.text_telemetry_altitude);
        mSpeedView = (TextView) telemetryView.findViewById(R.id.text_telemetry_speed);
        mDistanceView = (TextView) telemetryView.findViewById(R.id.text_telemetry_distance);
        mGpsView = (TextView) telemetryView.findViewById(R.id.text_telemetry_gps);
        mRssiView = (TextView) telemetryView.findViewById(R.id.text_telemetry_rssi);
        mRemoteView = (TextView) telemetryView.findViewById(R.id.text_telemetry_remote);
        mFlyingButton = flyingButton;
        mMetricsServant = new MetricsServant(telemetryView.getResources());
        // Called last, once every text view field is assigned, because it writes to all of them
        // and reads resources through mTelemetryView.
        setDisconnectedValues();
    }

    public void setTelemetryListener(@Nullable TelemetryListener listener) {
        mTelemetryListener = listener;
    }

    /**
     * Runs the command when the flying button is clicked in this state.
     */
    public void attachAction(final int buttonState, @NonNull final DroneFlyingButtonView.FlyingCommand command) {
        // The wrapper captures buttonState and command and calls the listener before the command,
        // so an exception from the listener would keep the command from running.
        mFlyingButton.attachAction(buttonState, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                if (mTelemetryListener != null) {
                    mTelemetryListener.onFlyingButtonClick(buttonState);
                }
                command.execute();
            }
        });
    }

    public void setFlyingState(int buttonState) {
        mFlyingButton.setState(buttonState);
    }

    public void onLockedModeEntered() {
        mFlyingButton.setVisibility(View.GONE);
    }

    public void onLockedModeExited() {
        mFlyingButton.setVisibility(View.VISIBLE);
    }

    public void setToFollowMeMode(boolean followMe) {
        mTelemetryView.setActivated(followMe);
    }

    /**
     * @param tooFar  beyond the geofence (red)
     * @param farAway far from the target (orange)
     */
    public void updateDistanceBackground(boolean tooFar, boolean farAway) {
        // tooFar takes priority over farAway: if both are true the alert colour is used, only
        // farAway gives the warning colour, and neither gives the normal colour.
        mDistanceView.setTextColor(color(tooFar ? R.color.telemetry_alert : farAway ? R.color.telemetry_warning : R.color.telemetry_normal));
    }

    public void updateDistance(double meters) {
        mDistanceView.setText(mMetricsServant.formatDistance(meters));
    }

    public void updateAltitude(double altitude, boolean gpsFixed, boolean tooHigh, boolean tooLow) {
        mAltitudeView.setText(mMetricsServant.formatDistance(altitude));
        // Same priority as the distance colour: tooHigh, shown as alert, wins over tooLow, shown
        // as warning.
        mAltitudeView.setTextColor(color(tooHigh ? R.color.telemetry_alert : tooLow ? R.color.telemetry_warning : R.color.telemetry_normal));
    }

    public void updateSpeed(double metersPerSecond) {
        mSpeedView.setText(mMetricsServant.formatSpeed(metersPerSecond));
    }

    public void updateBatteryLevel(int percent, boolean alert) {
        // The percent is formatted into the telemetry_battery string; the alert flag changes only
        // the colour, not the text.
        mBatteryView.setText(res().getString(R.string.telemetry_battery, percent));
        mBatteryView.setTextColor(color(alert ? R.color.telemetry_alert : R.color.telemetry_normal));
    }

    /**
     * @param fixed       whether the drone has a GPS fix
     * @param badAccuracy whether the fix is too poor to follow
     */
    public void updateGpsFixedStatus(boolean fixed, boolean badAccuracy) {
        mGpsView.setText(fixed ? R.string.telemetry_gps_fixed : R.string.telemetry_gps_not_fixed);
        // A missing fix is checked first, so it shows the alert colour even when badAccuracy is
        // set; a fix with bad accuracy shows the warning colour.
        mGpsView.setTextColor(color(!fixed ? R.color.telemetry_alert : badAccuracy ? R.color.telemetry_warning : R.color.telemetry_normal));
    }

    public void updateRssiLevel(int rssi) {
        mRssiView.setText(res().getString(R.string.telemetry_rssi, rssi));
    }

    public void updateRemoteCtrl(@Nullable SkyControllerModel remoteCtrlModel) {
        mRemoteView.setVisibility(remoteCtrlModel != null ? View.VISIBLE : View.GONE);
    }

    public void setDisconnectedValues() {
        // Every value gets the no-value text, but only four colours are reset. Speed and RSSI are
        // never coloured by this class, and the remote label's visibility is left as it was.
        final String none = res().getString(R.string.telemetry_no_value);
        mBatteryView.setText(none);
        mAltitudeView.setText(none);
        mSpeedView.setText(none);
        mDistanceView.setText(none);
        mGpsView.setText(none);
        mRssiView.setText(none);
        mBatteryView.setTextColor(color(R.color.telemetry_normal));
        mAltitudeView.setTextColor(color(R.color.telemetry_normal));
        mDistanceView.setTextColor(color(R.color.telemetry_normal));
        mGpsView.setTextColor(color(R.color.telemetry_normal));
    }

    public void onDroneDisconnected() {
        // A disconnect only resets the flying button to state 0; the values stay on screen until
        // setDisconnectedValues is called.
        setFlyingState(0);
    }

    @NonNull
    private Resources res() {
        return mTelemetryView.getResources();
    }

    private int color(int colorRes) {
        // Colours are resolved through ContextCompat with the telemetry view's context on every
        // call, so none is cached.
        return ContextCompat.getColor(mTelemetryView.getContext(), colorRes);
    }
}
