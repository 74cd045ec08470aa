package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.FullScreenActivity;
import com.renrinix.freeflight.thermal.ui.CameraSwitchFrontUIController;
import com.renrinix.freeflight.thermal.ui.CameraSwitchThermalUIController;
import com.renrinix.freeflight.thermal.ui.CameraSwitchUIController;

/**
 *
 * Manages a transition screen during a camera switch.
 *
 */

public class CameraSwitchActivity extends FullScreenActivity
{
    private static final String TAG = "CameraSwitchActivity";

    /**
     * A missing direction, or any value other than "front", is treated as a switch to thermal.
     */
    private static final String INTENT_EXTRA_DIRECTION_KEY = "direction";
    private static final String INTENT_EXTRA_THERMAL_CAM_ID = "thermal cam id";
    private static final String INTENT_EXTRA_DIRECTION_THERMAL = "thermal";
    private static final String INTENT_EXTRA_DIRECTION_FRONT = "front";

    private CameraSwitchUIController mUIController;


    /** Returns an Intent that may be used to start the SwitchActivity when switch direction is front to thermal
     *
     * @param context HUD Activity context
     * @return Intent that may be used to start the SwitchActivity
     */
    @NonNull
    public static Intent getSwitchToThermalStartingIntent(@NonNull Context context)
    {
        Intent intent = new Intent(context, CameraSwitchActivity.class);
        intent.putExtra(INTENT_EXTRA_DIRECTION_KEY, INTENT_EXTRA_DIRECTION_THERMAL);
        return intent;
    }

    /** Returns an Intent that may be used to start the SwitchActivity when switch direction is thermal to front
     *
     * @param context HUD Activity context
     * @return Intent that may be used to start the SwitchActivity
     */
    @NonNull
    public static Intent getSwitchToFrontStartingIntent(@NonNull Context context, byte thermalCamId)
    {
        // The thermal camera id is read back only for the front direction. A missing extra reads
        // as 0.
        Intent intent = new Intent(context, CameraSwitchActivity.class);
        intent.putExtra(INTENT_EXTRA_DIRECTION_KEY, INTENT_EXTRA_DIRECTION_FRONT);
        intent.putExtra(INTENT_EXTRA_THERMAL_CAM_ID, thermalCamId);
        return intent;
    }

    /*****************************************************************************************
     * Activity functions (override)
     ****************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String direction = getIntent().getStringExtra(INTENT_EXTRA_DIRECTION_KEY);
        // Null-safe comparison: only an exact "front" selects the front controller.
        boolean directionFront = direction != null && direction.equals(INTENT_EXTRA_DIRECTION_FRONT);
        // The layout must be set before findViewById below.
        setContentView(R.layout.activity_camera_switch);
        if (directionFront)
        {
            // The information view is hidden only when switching back to front.
            findViewById(R.id.information).setVisibility(View.INVISIBLE);
            byte thermalCamId = getIntent().getByteExtra(INTENT_EXTRA_THERMAL_CAM_ID, (byte) 0);
            mUIController = new CameraSwitchFrontUIController(this, thermalCamId);
        }
        else
        {
            mUIController = new CameraSwitchThermalUIController(this);
        }
        // The switch is requested on every onCreate, so a recreated activity requests it again.
        mUIController.switchStreamingMode();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUIController.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUIController.pause();
    }

    /**
     * Called when the back button is pressed
     *
     * Override to do nothing
     */
    @Override
    public void onBackPressed()
    {
        // Back is ignored, so this screen cannot be left with the back button while the switch
        // runs.
        Log.d(TAG, "onBackPressed - ignore");
    }
}
