/*
 * Robolectric tests drive WhatsNewManager and its two activities with no device: a version check
 * from a bare host activity must start both the history screen and the current version's page. The
 * page must show its title and features and finish on close, and the history list must open a page
 * for the row tapped. The first test relies on the check recording the version it showed, so a
 * second check in the same test starts nothing. The second test rewrites the installed version
 * name before checking.
 */
package com.renrinix.freeflight.whatsnew;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.freeflight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner runs each test on the JVM with shadowed Android classes, so activities are
 * created in-process and the intents they start are recorded instead of launched.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Test
    public void aNewVersionShowsItsPageOnceOverTheHistory() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow queues every intent the activity starts; getNextStartedActivity removes one
        // per call and gives null once the queue is empty.
        ShadowActivity shadowHome = shadowOf(home);

        WhatsNewManager.checkVersionUpdate(home);
        // The version's page is on top, the history under it.
        Intent page = shadowHome.getNextStartedActivity();
        Intent history = shadowHome.getNextStartedActivity();
        assertEquals(WhatsNewHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(WhatsNewActivity.class.getName(), page.getComponent().getClassName());

        // Building the page from the captured intent checks that the intent alone is enough for
        // WhatsNewActivity to render the 3.0.4 page.
        Activity pageActivity = Robolectric.buildActivity(WhatsNewActivity.class, page).setup().get();
        assertEquals("What's new in 3.0.4", ((TextView) pageActivity.findViewById(R.id.textview_whats_new_title)).getText().toString());
        ViewGroup features = (ViewGroup) pageActivity.findViewById(R.id.layout_whats_new_features);
        // The 3.0.4 entry must list exactly two features, and each child row has its own title
        // view, which is looked up inside that row.
        assertEquals(2, features.getChildCount());
        assertEquals("Thermal view", ((TextView) features.getChildAt(0).findViewById(R.id.textview_whats_new_feature_title)).getText().toString());
        // finish() marks the activity as finishing at once, so isFinishing can be checked right
        // after the click without moving the lifecycle on.
        pageActivity.findViewById(R.id.button_whats_new_close).performClick();
        assertTrue(pageActivity.isFinishing());

        // Shown once: the next check opens nothing.
        assertTrue(WhatsNewManager.getKnownVersionNames(home).contains("3.0.4"));
        // Both intents were already popped above, so a null here proves that this second check
        // started nothing new.
        WhatsNewManager.checkVersionUpdate(home);
        assertNull(shadowHome.getNextStartedActivity());
    }

    @Test
    public void theCheckFollowsTheInstalledVersion() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow's mutable package info changes the version name the package manager reports
        // for this app, so the check sees 3.1.0.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionName = "3.1.0";

        // Nothing is new for 3.1.0 in the list, so no page opens.
        WhatsNewManager.checkVersionUpdate(home);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theHistoryListsTheVersionsAndOpensTheChosenOne() {
        Activity history = Robolectric.buildActivity(WhatsNewHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listview_whats_new_history);
        // The adapter items are the page titles themselves, and a single row means 3.0.4 is the
        // only version in the history.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("What's new in 3.0.4", list.getAdapter().getItem(0));

        // Position 0 is the only row, 3.0.4; the clicked view is passed as null, so opening the
        // page must work from the position alone.
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(history).getNextStartedActivity();
        assertEquals(WhatsNewActivity.class.getName(), page.getComponent().getClassName());
    }
}
