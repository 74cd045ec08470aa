package com.renrinix.freeflight.settings.view;

/**
 * Rows of the thermal settings lists; the thermal entries are of the common kinds.
 */
public class BebopThermalSettingsViewHolderFactory extends QuadcopterSettingsViewHolderFactory {
}
