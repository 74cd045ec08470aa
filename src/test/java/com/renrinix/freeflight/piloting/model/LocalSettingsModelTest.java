package com.renrinix.freeflight.piloting.model;

import android.content.Context;
import android.os.Looper;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsModelTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final IJoystickPreferences mJoystickPreferences = new IJoystickPreferences() {
        @Override
        public boolean isLeftHanded() {
            return false;
        }

        @Override
        public void setLeftHanded(boolean leftHanded) {
        }
    };

    @Test
    public void thePresetIsKeptAndListenersHearOfChangesOnlyWhileTheModelListens() {
        LocalSettingsModel model = new LocalSettingsModel(mContext, mJoystickPreferences, new FpvStatePreference(mContext));
        final int[] changes = {0};
        model.addListener(new Model.Listener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });

        model.listenEvents(mContext, true);
        model.getPresetModePreference().setPresetMode(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        assertEquals(1, new LocalSettingsModel(mContext, mJoystickPreferences, new FpvStatePreference(mContext))
                .getPresetModePreference().getPresetMode());

        model.close();
        model.getPresetModePreference().setPresetMode(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        assertEquals(0, model.getPresetModePreference().getPresetMode());
    }
}
