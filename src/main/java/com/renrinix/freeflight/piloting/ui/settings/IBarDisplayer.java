package com.renrinix.freeflight.piloting.ui.settings;

import android.support.annotation.Nullable;

/**
 * Shows an information bar; an empty text hides it.
 */
public interface IBarDisplayer {

    void showBar(@Nullable String info);
}
