package com.renrinix.freeflight.piloting.model.rccontroller;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.core.model.Model;

/**
 * The radio receiver that a drone carries for a hobby remote, as the drone reports it.
 */
public class RcControllerModel extends Model {

    private int mReceiverState;

    private final ARDeviceController.Listener mControllerListener = new ARDeviceController.Listener() {
        @Override
        public void onConnectionChanged(ARDeviceController controller, int state) {
        }

        @Override
        public void onStateChanged(ARDeviceController controller, String key, Object value) {
            if (ARDeviceController.STATE_RC_RECEIVER.equals(key) && mReceiverState != (Integer) value) {
                mReceiverState = (Integer) value;
                notifyListener();
            }
        }
    };

    public RcControllerModel(@NonNull ARDeviceController deviceController) {
        deviceController.addListener(mControllerListener);
    }

    /**
     * @return 0 no receiver, 1 receiver without remote, 2 remote linked
     */
    public int getReceiverState() {
        return mReceiverState;
    }
}
