/*
 * Shows a temperature in a TextView. The value arrives in units of 1/64 kelvin and is displayed in
 * Celsius or Fahrenheit with a set number of decimals. The unit choice is a static field shared by
 * all wrappers, so setTemperatureFormat changes the output of every later update but does not
 * redraw text already shown.
 */
package com.renrinix.freeflight.thermal;

import android.widget.TextView;

import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;

import java.util.Locale;

public class TemperatureDisplayTextViewWrapper {

    private static int mFormat = TemperaturePreferences.FORMAT_CELSIUS;

    /**
     * The default 19200 / 64 equals 300 K, which is 26.85 °C.
     */
    private int mTemperatureKelvin64 = 19200;
    private TextView mTextView;
    private int mPrecision;

    public TemperatureDisplayTextViewWrapper(final TextView textView, final int precision) {
        mTextView = textView;
        mPrecision = precision;
    }

    public void setTemperatureKelvin64(final int temperatureKelvin64) {
        mTemperatureKelvin64 = temperatureKelvin64;
        update();
    }

    public void update() {
        mTextView.setText(temperatureKelvin64ToString(mTemperatureKelvin64, mPrecision, true));
    }

    public static String temperatureKelvin64ToString(final int temperatureKelvin64, final int precision, final boolean withUnit) {
        // Dividing by 64.0 keeps the fraction: 18000 becomes 281.25 K.
        double temperatureKelvin = temperatureKelvin64 / 64.0;
        return temperatureKelvinToString(temperatureKelvin, precision, withUnit);
    }

    public static String temperatureKelvinToString(final double temperatureKelvin, final int precision, final boolean withUnit) {
        double value;
        String unit;

        if (mFormat == TemperaturePreferences.FORMAT_CELSIUS) {
            value = temperatureKelvin - 273.15;
            unit = "°C";
        } else { // Fahrenheit
            value = 9 * temperatureKelvin / 5.0 - 459.67;
            unit = "°F";
        }
        // "%%" yields a literal '%', so a precision of 2 builds the pattern "%.2f".
        String formatString = String.format(Locale.US, "%%.%df", precision);
        if (withUnit) {
            formatString += "%s";
        }
        // Without the unit the pattern has one specifier, and the extra unit argument is ignored.
        // For example, 300 K in Celsius at precision 2 gives 26.85 followed by "°C".
        return String.format(formatString, value, unit);
    }

    public static void setTemperatureFormat(final int format) {
        // Any other value is ignored, and the current format is kept.
        if ((format == TemperaturePreferences.FORMAT_CELSIUS) ||
                (format == TemperaturePreferences.FORMAT_FAHRENHEIT)) {
            mFormat = format;
        }
    }
}
