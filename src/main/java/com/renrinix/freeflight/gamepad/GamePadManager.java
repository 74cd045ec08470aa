/*
 * Follows the model store's remote controller and wraps it in a gamepad: a SkyController 2 gets
 * the grabbable kind, any other SkyControllerModel the plain kind, and anything else or nothing
 * leaves no gamepad selected. Each change goes to every selected-gamepad listener, and a new
 * listener hears the current value at once. Separately it tells whether an input device looks like
 * a gamepad and keeps a set of locked mode numbers, read and written under the object's lock.
 */
package com.renrinix.freeflight.gamepad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.InputDevice;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows whether a gamepad is plugged in, which gamepad is selected (the connected SkyController
 * remote), and which gamepad modes are locked (1 while a registration is needed, 2 while a forced
 * update is pending).
 */
public class GamePadManager {

    public interface SelectedGamePadListener {
        void onGamePadChange(@Nullable GamePad activeGamePad);
    }

    @NonNull
    private final Set<Integer> mLockedModes = new HashSet<>();
    @NonNull
    private final CopyOnWriteArrayList<SelectedGamePadListener> mSelectedGamePadListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private GamePad mSelectedGamePad;

    /**
     * Selects the remote controller of the model store as the gamepad, as it comes and goes.
     */
    public GamePadManager(@NonNull ModelStore modelStore) {
        modelStore.addRemoteCtrlListener(new ModelStore.RemoteCtrlListener() {
            @Override
            public void onRemoteCtrlModelChange(@Nullable Model model) {
                // A model that is not a SkyControllerModel is handled as if no remote were
                // present.
                onRemoteCtrlModel(model instanceof SkyControllerModel ? (SkyControllerModel) model : null);
            }
        });
    }

    private void onRemoteCtrlModel(@Nullable SkyControllerModel model) {
        // The same model again changes nothing and notifies nobody; a different one first destroys
        // the old wrapper so its model listener stops posting.
        if (mSelectedGamePad instanceof SkyControllerGamePad) {
            if (((SkyControllerGamePad) mSelectedGamePad).getSkyControllerModel() == model) {
                return;
            }
            ((SkyControllerGamePad) mSelectedGamePad).destroy();
        }
        // A null model while nothing was selected still reaches this point and notifies every
        // listener with null.
        if (model == null) {
            mSelectedGamePad = null;
        } else if (model.getProduct() == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2) {
            mSelectedGamePad = new SkyControllerGrabableGamePad(model);
        } else {
            mSelectedGamePad = new SkyControllerGamePad(model);
        }
        for (SelectedGamePadListener listener : mSelectedGamePadListeners) {
            listener.onGamePadChange(mSelectedGamePad);
        }
    }

    @Nullable
    public GamePad getSelectedGamePad() {
        return mSelectedGamePad;
    }

    /**
     * Adds the listener and tells it the gamepad selected now.
     */
    public void addSelectedGamePadListener(@NonNull SelectedGamePadListener listener) {
        // The listener is notified even when it was already registered, since only the add is
        // skipped.
        mSelectedGamePadListeners.addIfAbsent(listener);
        listener.onGamePadChange(mSelectedGamePad);
    }

    public void removeSelectedGamePadListener(@NonNull SelectedGamePadListener listener) {
        mSelectedGamePadListeners.remove(listener);
    }

    /**
     * @return whether an input device with gamepad or joystick controls is present
     */
    public boolean isGamePadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            // Virtual devices are skipped; getDevice can return null when a device goes away after
            // getDeviceIds listed it.
            if (device == null || device.isVirtual()) {
                continue;
            }
            final int sources = device.getSources();
            // Each test compares the whole source mask, so a device counts only when every bit of
            // the gamepad or joystick source is set, not just the class bit they share.
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    public synchronized void lockGamePadMode(int mode) {
        // Modes form a set, not a count: locking a mode twice and unlocking it once leaves it
        // unlocked.
        mLockedModes.add(mode);
    }

    public synchronized void unlockGamePadMode(int mode) {
        mLockedModes.remove(mode);
    }

    public synchronized boolean isGamePadModeLocked(int mode) {
        return mLockedModes.contains(mode);
    }
}
