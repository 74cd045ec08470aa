package com.renrinix.freeflight.piloting.ui.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * The map part of the HUD. The map service is not part of this build: the map view writes the
 * drone's move-to and point of interest targets, and keeps the edition states the HUD sets.
 */
public class MapUIController {

    @NonNull
    private final TextView mTargetView;
    @Nullable
    private final View mAltitudeSeekBar;
    private boolean mTapModeEditionEnabled = true;
    private int mNavigationMode;
    private int mMoveToStatus = -1;
    private int mPilotedPOIStatus = -1;

    public MapUIController(@NonNull TextView targetView, @Nullable View altitudeSeekBar) {
        mTargetView = targetView;
        mAltitudeSeekBar = altitudeSeekBar;
        setAltitudeSeekBarEnabled(false);
    }

    public void setAltitudeSeekBarEnabled(boolean enabled) {
        if (mAltitudeSeekBar != null) {
            mAltitudeSeekBar.setEnabled(enabled);
            mAltitudeSeekBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The altitude bar is used to set the height of a move-to in tap mode.
     */
    public void enableAltitudeSeekBarIfNeeded() {
        setAltitudeSeekBarEnabled(mNavigationMode == 1 && mTapModeEditionEnabled);
    }

    public void setTapModeEditionEnabled(boolean enabled) {
        mTapModeEditionEnabled = enabled;
    }

    /**
     * @param navigationMode 0 free, 1 tap (move-to)
     */
    public void setNavigationMode(int navigationMode) {
        mNavigationMode = navigationMode;
        enableAltitudeSeekBarIfNeeded();
    }

    public void updateMoveTo(int status, @Nullable Object location, boolean force) {
        if (force || status != mMoveToStatus) {
            mMoveToStatus = status;
            refreshTargets(location, null);
        }
    }

    public void updatePilotedPOI(int status, @Nullable Object location, boolean force) {
        if (force || status != mPilotedPOIStatus) {
            mPilotedPOIStatus = status;
            refreshTargets(null, location);
        }
    }

    private void refreshTargets(@Nullable Object moveTo, @Nullable Object poi) {
        final StringBuilder text = new StringBuilder();
        if (mMoveToStatus == 1) {
            text.append(mTargetView.getResources().getString(R.string.map_move_to)).append(' ')
                    .append(moveTo != null ? moveTo : "");
        }
        if (mPilotedPOIStatus == 1) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(mTargetView.getResources().getString(R.string.map_point_of_interest)).append(' ')
                    .append(poi != null ? poi : "");
        }
        mTargetView.setText(text);
    }
}
