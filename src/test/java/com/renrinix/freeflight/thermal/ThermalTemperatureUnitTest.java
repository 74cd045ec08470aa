package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.widget.TextView;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The temperature unit: chosen in the thermal settings, told to the screens through the thermal
 * settings model, and applied to every temperature text.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalTemperatureUnitTest {

    @After
    public void tearDown() {
        TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_CELSIUS);
    }

    @Test
    public void unitChosenInSettingsIsAppliedToTheTemperatures() {
        Context context = RuntimeEnvironment.getApplication();
        new TemperaturePreferences(context).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        final ThermalSettingsModel model = new ThermalSettingsModel(context, new BebopJoystickPreferences(), new FpvStatePreference(context));
        final TextView text = new TextView(context);
        final TemperatureDisplayTextViewWrapper wrapper = new TemperatureDisplayTextViewWrapper(text, 1);
        // As a thermal screen listens while it is shown.
        model.listenEvents(context, true);
        model.addListener(new Model.Listener() {
            @Override
            public void onChange() {
                TemperatureDisplayTextViewWrapper.setTemperatureFormat(model.getTemperaturePreferences().getFormat());
                wrapper.update();
            }
        });
        // 300 K, in 64ths of a kelvin.
        wrapper.setTemperatureKelvin64(19200);
        assertEquals("26.9°C", text.getText().toString());

        new TemperaturePreferences(context).setFormat(TemperaturePreferences.FORMAT_FAHRENHEIT);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("80.3°F", text.getText().toString());
        assertEquals(TemperaturePreferences.FORMAT_FAHRENHEIT, new TemperaturePreferences(context).getFormat());

        new TemperaturePreferences(context).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("26.9°C", text.getText().toString());

        // An unknown unit keeps the current one.
        TemperatureDisplayTextViewWrapper.setTemperatureFormat(7);
        assertEquals("-273.1°C", TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(3, 1, true));
    }

    @Test
    public void unitDefaultsToFahrenheitOnlyInTheUnitedStates() {
        Context context = RuntimeEnvironment.getApplication();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals(TemperaturePreferences.FORMAT_FAHRENHEIT, new TemperaturePreferences(context).getFormat());
            Locale.setDefault(Locale.UK);
            assertEquals(TemperaturePreferences.FORMAT_CELSIUS, new TemperaturePreferences(context).getFormat());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
