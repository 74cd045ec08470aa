package com.renrinix.freeflight.thermal;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;
import com.renrinix.freeflight.thermal.ui.settings.BebopThermalSettingsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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

    @After
    public void disconnect() {
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
    }

    @Test
    public void unitChosenInTheThermalSettingsIsAppliedToTheTemperatures() {
        idle(2000);
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TemperaturePreferences(activity).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        final ThermalSettingsModel model = new ThermalSettingsModel(activity, new BebopJoystickPreferences(), new FpvStatePreference(activity));
        final TextView text = new TextView(activity);
        final TemperatureDisplayTextViewWrapper wrapper = new TemperatureDisplayTextViewWrapper(text, 1);
        // As the thermal screen listens while it is shown.
        model.listenEvents(activity, true);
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

        // The thermal screen's settings panel, on its temperature category.
        BebopThermalSettingsView settingsView = new BebopThermalSettingsView(activity);
        activity.setContentView(settingsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settingsView.show(drone, model, null, null, new ProductColor(activity), SettingsCategory.CATEGORY_THERMAL);
        layout(settingsView);
        assertEquals("Temperature", ((TextView) settingsView.findViewById(R.id.text_settings_title)).getText().toString());
        RecyclerView entries = (RecyclerView) settingsView.findViewById(R.id.recycler_view_entry_list);
        RadioGroup units = (RadioGroup) entries.getChildAt(0).findViewById(R.id.radio_group_setting);
        assertEquals("°F", ((RadioButton) units.getChildAt(1)).getText().toString());

        units.getChildAt(1).performClick();
        idle(100);
        assertEquals("80.3°F", text.getText().toString());
        assertEquals(TemperaturePreferences.FORMAT_FAHRENHEIT, new TemperaturePreferences(activity).getFormat());

        layout(settingsView);
        ((RadioGroup) entries.getChildAt(0).findViewById(R.id.radio_group_setting)).getChildAt(0).performClick();
        idle(100);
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
