/*
 * Switches the stream back from thermal. It takes the current model from the shared CoreManager
 * store and, for a BebopModel, asks it to disable thermal on the camera id given at construction.
 * Any other model is logged and the activity is closed at once. When the base class's progress run
 * ends, onProgressEnd just finishes the activity.
 */
package com.renrinix.freeflight.thermal.ui;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

public class CameraSwitchFrontUIController extends CameraSwitchUIController {

    private static final String TAG = "CameraSwitchFront";

    private byte mCamId;

    public CameraSwitchFrontUIController(@NonNull Activity activity, byte camId) {
        super(activity, R.string.switch_to_front, R.drawable.animation_switch_front);
        mCamId = camId;
    }

    @Override
    public void switchStreamingMode() {
        CoreManager coreManager = CoreManager.getInstance();
        ModelStore modelStore = coreManager.getModelStore();
        Model model = modelStore.getModel();
        if (model instanceof BebopModel) {
            BebopModel bebopModel = (BebopModel) model;
            bebopModel.enableThermal(mCamId, false);
        } else {
            Log.e(TAG, "unsupported drone model");
            mActivity.finish();
        }
    }

    @Override
    protected void onProgressEnd() {
        mActivity.finish();
    }
}
