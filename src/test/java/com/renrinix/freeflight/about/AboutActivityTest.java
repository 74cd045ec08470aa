/*
 * Checks the about screen under Robolectric. The first test reads the version text, follows the
 * legal-mentions button to the page it starts and closes the screen with back. The second test
 * works on state shared through the CoreManager singleton and the application's shared
 * preferences: it saves credentials, switches the share-data choice to no, and checks the stored
 * flag, the account connection and the button shown on a later visit.
 */
package com.renrinix.freeflight.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.myparrot.MyParrotManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionAndTheLegalMentions() {
        // setup() runs create, start and resume, so the views are inflated and findViewById can
        // reach them.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("FF4 Thermal 3.0.4", ((TextView) about.findViewById(R.id.textview_about_version)).getText().toString());

        about.findViewById(R.id.button_about_legal_mentions).performClick();
        // Robolectric only records the started intent on the activity's shadow; building the page
        // from that same intent is what opens it.
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalMentionsActivity.class.getName(), legal.getComponent().getClassName());
        Activity mentions = Robolectric.buildActivity(LegalMentionsActivity.class, legal).setup().get();
        // The legal page gives its text no id, so it is reached by position: the first child of
        // the first view under android.R.id.content.
        ViewGroup page = (ViewGroup) ((ViewGroup) mentions.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(mentions.getString(R.string.legal_mentions_text), ((TextView) page.getChildAt(0)).getText().toString());

        about.findViewById(R.id.button_about_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void theShareDataChoiceIsKeptAndNoSignsOut() {
        MyParrotManager myParrotManager = CoreManager.getInstance().getMyParrotManager();
        // Saving credentials first makes the account read as connected, so the later assertFalse
        // shows that picking no is what disconnects it.
        myParrotManager.saveUserCredentials("token", "ann@example.org", "Ann");
        assertTrue(myParrotManager.isConnectedToMyParrot());

        // Sharing is on by default.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((RadioButton) about.findViewById(R.id.radiobutton_about_share_data_yes)).isChecked());
        assertTrue(myParrotManager.isConnectedToMyParrot());

        about.findViewById(R.id.radiobutton_about_share_data_no).performClick();
        // The default of true given to getBoolean makes this fail if the key was never written, so
        // it proves the click stored false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("MacgyverSharedPref", Context.MODE_PRIVATE)
                .getBoolean("MacgyverShareDataKey", true));
        assertFalse(myParrotManager.isConnectedToMyParrot());

        // The choice is shown again on the next visit.
        Activity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A new activity reads the stored choice back, so the no button is checked instead of the
        // default yes.
        assertTrue(((RadioButton) again.findViewById(R.id.radiobutton_about_share_data_no)).isChecked());
    }
}
