/*
 * Tests that the temperature unit defaults to Fahrenheit under the US locale and to Celsius under
 * another locale, and that temperatureKelvin64ToString formats a raw value in the chosen unit.
 * Both tests change process-wide state: the default locale in one, the wrapper's static format in
 * the other. Each test restores that state in finally, so later tests start from the usual
 * setting.
 */
package com.renrinix.freeflight.thermal;

import android.content.Context;

import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * The temperature unit: its default until one is chosen, and the conversion of the temperatures.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalTemperatureUnitTest {

    @Test
    public void unitDefaultsToFahrenheitOnlyInTheUnitedStates() {
        Context context = RuntimeEnvironment.getApplication();
        // The default locale is saved first, so the finally block can put it back even when an
        // assertion fails.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // A new TemperaturePreferences is built after each locale change, so the default it
            // reports is read under the locale that was just set.
            assertEquals(TemperaturePreferences.FORMAT_FAHRENHEIT, new TemperaturePreferences(context).getFormat());
            Locale.setDefault(Locale.UK);
            assertEquals(TemperaturePreferences.FORMAT_CELSIUS, new TemperaturePreferences(context).getFormat());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void temperaturesAreShownInTheChosenUnitAndAnUnknownUnitIsIgnored() {
        try {
            // 300 K, in 64ths of a kelvin.
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_FAHRENHEIT);
            // 19200 / 64 = 300 K, and 300 − 273.15 = 26.85 °C. Then 26.85 × 9/5 + 32 = 80.33 °F,
            // which is shown with one decimal and the unit suffix as "80.3°F".
            assertEquals("80.3°F", TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(19200, 1, true));
            // 7 is not one of the format constants. The Fahrenheit setting stays in force, as the
            // next line shows: 80.33 with two decimals and no suffix.
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(7);
            assertEquals("80.33", TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(19200, 2, false));
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_CELSIUS);
            // 26.85 °C rounds to one decimal as 26.9.
            assertEquals("26.9°C", TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(19200, 1, true));
        } finally {
            // The format is static and outlives this test, so it is set back to Celsius whatever
            // the test's outcome.
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_CELSIUS);
        }
    }
}
