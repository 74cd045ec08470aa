package com.renrinix.freeflight.gamepad;

import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A gamepad the app can be driven with: its connection, its battery and the mode its input is
 * used in (1: navigation of the app's screens).
 */
public abstract class GamePad {

    public interface StateListener {
        void onChange(@NonNull GamePad gamePad);
    }

    @NonNull
    private final CopyOnWriteArrayList<StateListener> mStateListeners = new CopyOnWriteArrayList<>();

    public abstract boolean isConnected();

    /**
     * @return the battery level in percent, 0 or less when unknown
     */
    public abstract int getBatteryLevel();

    public abstract boolean hasBatteryLevel();

    public abstract int getType();

    /**
     * The mode is not kept: nothing reads it.
     */
    public void setMode(int mode) {
    }

    /**
     * Adds the listener and tells it the gamepad's current state.
     */
    public void addStateListener(@NonNull StateListener listener) {
        if (mStateListeners.addIfAbsent(listener)) {
            listener.onChange(this);
        }
    }

    public void removeStateListener(@NonNull StateListener listener) {
        mStateListeners.remove(listener);
    }

    protected void notifyStateChanged() {
        for (StateListener listener : mStateListeners) {
            listener.onChange(this);
        }
    }
}
