/*
 * Feeds the Wi-Fi list from a SkyControllerModel. startScan asks the model for a new drone list.
 * While a listener is set, every model change is checked for a new list object, and a new one is
 * reported through notifyWifiListChanged. mergeSsid asks for networks with the same name to be
 * shown once.
 */
package com.renrinix.freeflight.wifi;

import android.support.annotation.NonNull;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

import java.util.List;

/**
 * The drone networks that a remote controller sees.
 */
public class SkyControllerWifiDeviceProvider extends WifiDeviceProvider {

    @NonNull
    private final SkyControllerModel mSkyControllerModel;
    @NonNull
    private List<DroneConnectionInfo> mLastList;

    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // The remote's model makes a new list at each scan, so another object means a new scan.
            List<DroneConnectionInfo> list = mSkyControllerModel.getDroneList();
            // Other changes to the model keep the same list object and are not reported.
            if (list != mLastList) {
                mLastList = list;
                notifyWifiListChanged();
            }
        }
    };

    public SkyControllerWifiDeviceProvider(@NonNull SkyControllerModel skyControllerModel) {
        mSkyControllerModel = skyControllerModel;
        // Starting from the current list means a model change that brings no new scan is not
        // reported.
        mLastList = skyControllerModel.getDroneList();
    }

    @Override
    public void startScan() {
        mSkyControllerModel.requestDroneList();
    }

    @NonNull
    @Override
    public List<DroneConnectionInfo> getWifiList() {
        return mSkyControllerModel.getDroneList();
    }

    @Override
    public boolean mergeSsid() {
        return true;
    }

    @Override
    protected void onListening(boolean listening) {
        // The model listener is added only while someone listens, so an unused provider does not
        // follow the model.
        if (listening) {
            mSkyControllerModel.addListener(mModelListener);
        } else {
            mSkyControllerModel.removeListener(mModelListener);
        }
    }
}
