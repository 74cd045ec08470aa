/*
 * Tests the piloting settings panel on the simulated drone, then the SettingsCategory and
 * BoundedStateSettingsEntry rules on their own. Panel tests call connectedDrone(), which idles the
 * main looper while the CoreManager connector links to the drone, then lay out the views by hand
 * with layout() so the RecyclerView creates rows that rowTitled() can find by title. Category and
 * entry tests use entries built by entry() that read and write a caller-held int cell, so a test
 * can change a value between updates. tearDown stops the connector and resets the simulated drone,
 * since CoreManager is shared between tests.
 */
package com.renrinix.freeflight.settings;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.DeviceConnector;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.settings.QuadcopterSettingsView;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.settings.model.BoundedStateSettingsEntry;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.settings.model.SettingsEntry;
import com.renrinix.freeflight.util.DoubleBoundedState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings panel of the piloting screen, on the simulated drone, and the rules of its entries.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

    @After
    public void tearDown() {
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Two seconds of looper time are given for the connection; the test fails unless the connector
     * then reports state 5, and the model is then expected to be a BebopModel.
     */
    private static BebopModel connectedDrone() {
        idle(Duration.ofSeconds(2));
        final DeviceConnector connector = CoreManager.getInstance().getDeviceConnector();
        assertEquals(5, connector.getDeviceState());
        return (BebopModel) CoreManager.getInstance().getModelStore().getModel();
    }

    /**
     * A RecyclerView only creates its rows during layout, so without an exact 1280 by 720 measure
     * and layout the list would have no children to search.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
    }

    /**
     * Only rows already laid out are searched; a title scrolled out of view throws an
     * AssertionError.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final TextView titleView = (TextView) row.findViewById(R.id.text_setting_title);
            if (title.contentEquals(titleView.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aSettingChangedInThePanelIsTakenByTheDrone() {
        final BebopModel drone = connectedDrone();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel is put in a plain activity, apart from the piloting screen.
        final QuadcopterSettingsView settingsView = new QuadcopterSettingsView(activity);
        activity.setContentView(settingsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final LocalSettingsModel localSettings = new LocalSettingsModel(activity, new BebopJoystickPreferences(), new FpvStatePreference(activity));

        // The piloting category is opened directly; the nulls leave the other sources empty.
        settingsView.show(drone, localSettings, null, null, new ProductColor(activity), SettingsCategory.CATEGORY_PILOTING);
        layout(settingsView);

        assertEquals(View.VISIBLE, settingsView.getVisibility());
        assertEquals("Piloting", ((TextView) settingsView.findViewById(R.id.text_settings_title)).getText().toString());
        final RecyclerView entries = (RecyclerView) settingsView.findViewById(R.id.recycler_view_entry_list);
        final View row = rowTitled(entries, "Max tilt");
        final SeekBar seekBar = (SeekBar) row.findViewById(R.id.seek_bar_setting);
        // The drone allows 5 to 35 degrees by steps of one.
        assertEquals(30, seekBar.getMax());
        // Progress 10 on a range starting at 5 stands for 15 degrees.
        assertEquals(10, seekBar.getProgress());

        seekBar.setProgress(20);
        // setProgress alone does not call onStopTrackingTouch, and the panel sends the value on
        // that callback, so it is called by hand.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(Duration.ofSeconds(1));

        // Progress 20 gives 5 + 20 = 25 degrees, which the drone takes within a second of looper
        // time.
        assertEquals(25, drone.getMaxTiltState().getCurrentValue(), 0.01);
        // Laying out again rebinds the row so its value text reflects the new state.
        layout(settingsView);
        assertEquals("25 °", ((TextView) rowTitled(entries, "Max tilt").findViewById(R.id.text_setting_value)).getText().toString());
    }

    @Test
    public void theInterfaceSwitchHasPilotingOpenOnConnection() {
        connectedDrone();
        final PilotingActivity activity = Robolectric.buildActivity(PilotingActivity.class, PilotingActivity.getStartingIntent(
                RuntimeEnvironment.getApplication(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, false, 0)).setup().get();
        // The settings button opens the panel on the Interface category, where the auto-launch
        // switch lives.
        activity.findViewById(R.id.button_settings).performClick();
        final View settings = activity.findViewById(R.id.settings_view);
        layout(settings);

        assertEquals("Interface", ((TextView) settings.findViewById(R.id.text_settings_title)).getText().toString());
        rowTitled((RecyclerView) settings.findViewById(R.id.recycler_view_entry_list), "Open piloting on connection")
                .findViewById(R.id.switch_setting).performClick();
        // After the switch is turned on, the auto-launch manager should hold an intent that opens
        // the piloting activity.
        idle(Duration.ofMillis(100));
        assertEquals(PilotingActivity.class.getName(),
                CoreManager.getInstance().getAutoLaunchManager().getPendingIntent().getComponent().getClassName());
    }

    /**
     * An entry whose value is fixed, to count the updates of a category.
     */
    private static SettingsEntry<Integer, Integer, Model, Model> entry(final int[] value, boolean visible) {
        // The one-cell array lets the test change what readValue returns and see what sendValue
        // wrote.
        final SettingsEntry<Integer, Integer, Model, Model> entry = new SettingsEntry<Integer, Integer, Model, Model>("entry") {
            @Override
            protected Integer readValue(Model model, Model settings) {
                return value[0];
            }

            @Override
            public void sendValue(Integer v) {
                value[0] = v;
            }
        };
        entry.setVisible(visible);
        return entry;
    }

    @Test
    public void aCategoryTellsTheChangedEntriesByTheirPlaceAmongTheVisibleOnes() {
        // Each entry starts at 1; the first, hidden one is left out of the visible list.
        final int[] hidden = {1};
        final int[] first = {1};
        final int[] second = {1};
        final List<SettingsEntry<?, ?, Model, Model>> entries = Arrays.<SettingsEntry<?, ?, Model, Model>>asList(
                entry(hidden, false), entry(first, true), entry(second, true));
        final SettingsCategory<Model, Model> category = new SettingsCategory<>(SettingsCategory.CATEGORY_SAFETY, 0, "t", "d", entries);
        final Model model = new Model() {
        };

        // The first update reports both visible entries, at places 0 and 1, as changed, since
        // nothing was read before.
        assertEquals(Arrays.asList(0, 1), category.update(model, model));
        // With no value changed, a second update reports nothing.
        assertEquals(Collections.<Integer>emptyList(), category.update(model, model));

        hidden[0] = 2;
        second[0] = 2;
        // The hidden entry's change is not reported, and the second entry is reported at place 1
        // among the visible ones, not at its place 2 in the full list.
        assertEquals(Collections.singletonList(1), category.update(model, model));
        assertEquals(2, category.getVisibleSettingEntries().size());
    }

    @Test
    public void aBoundedEntryNeverGoesBeyondTheDroneBounds() {
        final BoundedStateSettingsEntry<Model, Model> entry = new BoundedStateSettingsEntry<Model, Model>("altitude", "m", 1, false) {
            @Override
            protected DoubleBoundedState readValue(Model model, Model settings) {
                return null;
            }

            @Override
            public void sendValue(Double value) {
            }
        };
        // This bounded state runs from 0.5 to 150, the bounds the assertions below check.
        final DoubleBoundedState state = new DoubleBoundedState(150, 0.5, 150);

        assertEquals(150, entry.getStepCount(state));
        assertEquals(0.5, entry.getValueAtStep(state, 0), 0);
        assertEquals(150, entry.getValueAtStep(state, 150), 0);
        // Steps past the last one, and negative steps, are clamped to the upper and lower bounds.
        assertEquals(150, entry.getValueAtStep(state, 400), 0);
        assertEquals(0.5, entry.getValueAtStep(state, -3), 0);
        // A value beyond the upper bound maps to the last step, 150.
        assertEquals(150, entry.getStepOf(state, 1000));
        // 19.5 is formatted as text beginning with 20.
        assertTrue(entry.formatValue(19.5).startsWith("20"));
    }
}
