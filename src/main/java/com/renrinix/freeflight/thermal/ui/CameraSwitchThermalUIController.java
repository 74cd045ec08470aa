/*
 * Switches the stream to thermal. It finds the first accessory whose isFlir is true, records its
 * id and asks the BebopModel to enable thermal on it. If that camera's state is already active,
 * onProgressEnd runs straight away, opening ThermalActivity for the id and finishing this
 * activity. With no FLIR accessory, or a model that is not a BebopModel, it logs the case and
 * finishes without asking for a switch.
 */
package com.renrinix.freeflight.thermal.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.bebop.Accessory;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.ThermalCamState;
import com.renrinix.freeflight.thermal.ThermalActivity;

public class CameraSwitchThermalUIController extends CameraSwitchUIController {

    private static final String TAG = "CameraSwitchThermal";
    /**
     * Id of the FLIR accessory found in switchStreamingMode; it keeps its default 0 until one is
     * found, and onProgressEnd passes it to ThermalActivity.
     */
    private byte mCamId;

    public CameraSwitchThermalUIController(@NonNull Activity activity) {
        super(activity, R.string.switch_to_thermal, R.drawable.animation_switch_thermal);
    }

    @Override
    public void switchStreamingMode() {
        CoreManager coreManager = CoreManager.getInstance();
        ModelStore modelStore = coreManager.getModelStore();
        Model model = modelStore.getModel();
        if (model instanceof BebopModel) {
            BebopModel bebopModel = (BebopModel) model;
            boolean haveCam = false;
            for (Accessory accessory : bebopModel.getAccessories()) {
                if (accessory.isFlir()) {
                    mCamId = accessory.getId();
                    haveCam = true;
                    break;
                }
            }
            // Looks up the state of the chosen camera: states with another id are skipped, an
            // inactive match ends the search, and an active match ends the progress at once.
            for (ThermalCamState cam : bebopModel.getThermalCamStateList()) {
                if (cam.getId() != mCamId)
                    continue;

                if (!cam.isActive()) {
                    break;
                }
                onProgressEnd();
            }
            // enableThermal is sent even after an early onProgressEnd; the return skips the finish
            // below so the activity can stay open for the progress run.
            if (haveCam) {
                bebopModel.enableThermal(mCamId, true);
                return;
            } else {
                Log.e(TAG, "no flir connected");
            }
        } else {
            Log.e(TAG, "unsupported drone model");
        }
        mActivity.finish();
    }

    @Override
    protected void onProgressEnd() {
        Intent intent = ThermalActivity.getStartingIntent(mActivity, mCamId);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
