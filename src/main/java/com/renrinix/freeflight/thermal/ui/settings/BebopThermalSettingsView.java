/*
 * Reuses the quadcopter settings view unchanged, except that its settings entries come from a
 * BebopThermalSettingsBuilder.
 */
package com.renrinix.freeflight.thermal.ui.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.piloting.ui.settings.QuadcopterSettingsView;
import com.renrinix.freeflight.settings.BebopThermalSettingsBuilder;
import com.renrinix.freeflight.settings.QuadcopterSettingsBuilder;

public class BebopThermalSettingsView extends QuadcopterSettingsView {

    public BebopThermalSettingsView(Context context) {
        this(context, null);
    }

    public BebopThermalSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BebopThermalSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected QuadcopterSettingsBuilder createSettingsBuilder(DroneModel model) {
        return new BebopThermalSettingsBuilder();
    }
}
