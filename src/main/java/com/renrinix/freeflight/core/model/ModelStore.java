package com.renrinix.freeflight.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.dummy.DummyModel;
import com.renrinix.freeflight.piloting.model.fixedwing.FixedWingModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the model of the current drone and of the current remote controller, and tells its
 * listeners when either is replaced. Until a drone connects the drone model is a DummyModel; a
 * drone that disconnects keeps its model, now disconnected, until another drone connects. A
 * listener is told the current model as soon as it is added.
 */
public class ModelStore {

    private static final String TAG = "FF4.ModelStore";

    /**
     * Told when the drone model is replaced; the model is a DroneModel.
     */
    public interface Listener {
        void onModelChange(@Nullable Model model);
    }

    /**
     * Told when the remote controller model is replaced; the model is a SkyControllerModel or null.
     */
    public interface RemoteCtrlListener {
        void onRemoteCtrlModelChange(@Nullable Model model);
    }

    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RemoteCtrlListener> mRemoteCtrlListeners = new CopyOnWriteArrayList<>();

    @NonNull
    private DroneModel mModel = new DummyModel(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
            ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2));
    @Nullable
    private ARDeviceController mDroneController;
    @Nullable
    private SkyControllerModel mRemoteCtrlModel;
    @Nullable
    private ARDeviceController mRemoteCtrlController;

    /**
     * @return the model that fits the product: Bebop drones get a BebopModel, the Chimera a
     * ChimeraModel, the fixed wing a FixedWingModel, other quadcopters a QuadcopterModel
     */
    @NonNull
    public static DroneModel createDroneModel(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                                              @NonNull ARDeviceController deviceController) {
        switch (product) {
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                return new BebopModel(product, name, deviceController);
            case ARDISCOVERY_PRODUCT_CHIMERA:
                return new ChimeraModel(name, deviceController);
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                return new FixedWingModel(product, name, deviceController);
            default:
                return new QuadcopterModel(product, name, deviceController);
        }
    }

    /**
     * @return the current drone model, a DroneModel
     */
    @NonNull
    public Model getModel() {
        return mModel;
    }

    @Nullable
    public SkyControllerModel getRemoteCtrlModel() {
        return mRemoteCtrlModel;
    }

    /**
     * Called when the link to a drone is being made: a model is built for it, unless it is the
     * drone already held.
     */
    public void onDroneController(@NonNull ARDISCOVERY_PRODUCT_ENUM product, @NonNull String name,
                                  @NonNull ARDeviceController deviceController) {
        if (deviceController != mDroneController) {
            Log.i(TAG, "drone model for " + name + " (" + product + ")");
            mModel.destroy();
            mDroneController = deviceController;
            mModel = createDroneModel(product, name, deviceController);
            for (Listener listener : mListeners) {
                listener.onModelChange(mModel);
            }
        }
    }

    /**
     * Called when a remote controller is linked, with null when it is gone.
     */
    public void onRemoteCtrlController(@Nullable ARDISCOVERY_PRODUCT_ENUM product,
                                       @Nullable ARDeviceController deviceController) {
        if (deviceController != mRemoteCtrlController) {
            if (mRemoteCtrlModel != null) {
                mRemoteCtrlModel.destroy();
            }
            mRemoteCtrlController = deviceController;
            mRemoteCtrlModel = deviceController != null && product != null
                    ? new SkyControllerModel(product, deviceController) : null;
            for (RemoteCtrlListener listener : mRemoteCtrlListeners) {
                listener.onRemoteCtrlModelChange(mRemoteCtrlModel);
            }
        }
    }

    public void addListener(@NonNull Listener listener) {
        if (mListeners.addIfAbsent(listener)) {
            listener.onModelChange(mModel);
        }
    }

    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    public void addRemoteCtrlListener(@NonNull RemoteCtrlListener listener) {
        if (mRemoteCtrlListeners.addIfAbsent(listener)) {
            listener.onRemoteCtrlModelChange(mRemoteCtrlModel);
        }
    }

    public void removeRemoteCtrlListener(@NonNull RemoteCtrlListener listener) {
        mRemoteCtrlListeners.remove(listener);
    }
}
