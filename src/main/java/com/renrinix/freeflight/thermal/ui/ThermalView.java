/*
 * Contract for views giving an integer temperature at a point.
 */
package com.renrinix.freeflight.thermal.ui;

public interface ThermalView {
    int getTemp(float x, float y);
}
