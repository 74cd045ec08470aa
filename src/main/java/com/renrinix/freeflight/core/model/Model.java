package com.renrinix.freeflight.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every model: a set of values that tells its listeners when one of them changes.
 * A listener added twice is held once. Listeners are called on the thread that changed the model.
 */
public abstract class Model {

    /**
     * Told after any value of the model changed.
     */
    public interface Listener {
        void onChange();
    }

    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(@NonNull Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the firmware version of the device behind the model, or null when it has none or is
     * not known yet
     */
    @Nullable
    public String getSoftwareVersion() {
        return null;
    }

    protected void notifyListener() {
        for (Listener listener : mListeners) {
            listener.onChange();
        }
    }
}
