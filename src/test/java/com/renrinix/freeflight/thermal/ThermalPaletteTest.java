/*
 * Robolectric test of the thermal blending controls: it inflates the palette layout into a
 * FrameLayout, drives a PaletteUIController built on a ThermalSettingsModel of the stored
 * preferences, and logs every blending and visible-only callback in two lists. The test then drags
 * on the blending slider and clicks the eye control, checking those lists, the percentage label,
 * the ratio saved in BlendingPreferences and the slider's state. Lookups and drags only work after
 * showScreen, which sets the content view and lays the root out so the slider has a real height.
 */
package com.renrinix.freeflight.thermal;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.preferences.BlendingPreferences;
import com.renrinix.freeflight.thermal.ui.PaletteUIController;
import com.renrinix.freeflight.view.VerticalSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The blending controls of the thermal screens, beside the palette header.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalPaletteTest {

    private Activity mActivity;
    /**
     * Every value passed to onBlendingChanged, in order; the test expects show() to report the
     * stored ratio as the first entry.
     */
    private final List<Float> mBlendings = new ArrayList<>();
    /**
     * Every value passed to onVisibleOnly, in order, one per click on the eye control.
     */
    private final List<Boolean> mVisibleOnly = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the controls as a thermal screen does, on the stored settings. */
    private ViewGroup showScreen() {
        FrameLayout root = new FrameLayout(mActivity);
        LayoutInflater.from(mActivity).inflate(R.layout.thermal_palette_layout, root, true);
        mActivity.setContentView(root);
        Context context = mActivity;
        // Built on the activity's context, so the controller starts from whatever ratio the
        // preferences hold.
        ThermalSettingsModel model = new ThermalSettingsModel(context, new BebopJoystickPreferences(), new FpvStatePreference(context));
        PaletteUIController controller = new PaletteUIController(context, root, model);
        controller.setBlendingListener(new PaletteUIController.BlendingListener() {
            @Override
            public void onBlendingChanged(float blending) {
                mBlendings.add(blending);
            }

            @Override
            public void onVisibleOnly(boolean visibleOnly) {
                mVisibleOnly.add(visibleOnly);
            }
        });
        controller.show();
        // Without a measure and layout the slider's height is 0, and every drag coordinate derived
        // from it would collapse onto the same point.
        layout(root);
        return root;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1200, 700);
    }

    @Test
    public void blendingSliderGoesFromVisibleToThermalAndVisibleOnlyHidesIt() {
        ViewGroup root = showScreen();
        // The stored ratio at first: half and half.
        assertEquals("[0.5]", mBlendings.toString());
        VerticalSlider slider = root.findViewById(R.id.blending_slider);
        TextView value = root.findViewById(R.id.blending_value);

        // A drag from below the slider's foot to above its top: the ratio goes to its bounds.
        drag(slider, slider.getHeight() + 50, -50);
        // The down event lands 50 px below the slider's foot and is clamped to 0 (visible); the up
        // event lands 50 px above its top and is clamped to 1 (thermal).
        assertEquals(0f, mBlendings.get(1), 0f);
        assertEquals(1f, mBlendings.get(mBlendings.size() - 1), 0f);
        assertEquals("100%", value.getText().toString());
        // The ratio is stored as a whole percent, so 1.0 reads back as 100.
        assertEquals(100, new BlendingPreferences(mActivity).getBlendingRatio());

        // Down and up both at a quarter of the height from the top: 1 - (H/4)/H = 0.75, stored as
        // 75, within 2 for pixel rounding.
        drag(slider, slider.getHeight() / 4f, slider.getHeight() / 4f);
        assertEquals(75, new BlendingPreferences(mActivity).getBlendingRatio(), 2);

        View eye = root.findViewById(R.id.blending_eye);
        // The first click reports visible-only true and hides the slider as INVISIBLE, which keeps
        // its space, and disables it; the second click reports false and shows it again.
        eye.performClick();
        assertEquals("[true]", mVisibleOnly.toString());
        assertEquals(View.INVISIBLE, slider.getVisibility());
        assertFalse(slider.isEnabled());
        eye.performClick();
        assertEquals("[true, false]", mVisibleOnly.toString());
        assertEquals(View.VISIBLE, slider.getVisibility());
    }

    private static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // One down at fromY, one move at the midpoint and one up at toY, 10 ms apart, all on the
        // slider's vertical centre line.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
