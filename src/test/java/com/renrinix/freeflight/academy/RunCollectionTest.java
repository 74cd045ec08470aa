/*
 * Exercises RunCollection, which merges the academy server's run list into the runs kept on the
 * phone and persists them. setUp empties the on-phone summary and detail folders, stores the user
 * name in the academy preferences and loads a collection for that user, so each test starts with
 * no local runs. Tests add a run as if recorded on the phone, call mergeServerRunList with a date
 * and a server list, and check which holders (upload, download, grade update) get work, what is
 * flagged for removal, and what a second collection reloaded from disk sees.
 */
package com.renrinix.freeflight.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.freeflight.core.academy.RunOfflineManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * The merge of the academy's run list with the runs on the phone, and the local runs kept across
 * a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCollectionTest {

    private RunCollection mCollection;

    @Before
    public void setUp() {
        // listFiles returns null when a folder does not exist yet, so that case is treated as an
        // empty folder.
        for (String path : new String[]{RunOfflineManager.RUN_SUMMARY_FILES_PATH, RunOfflineManager.RUN_DETAILS_FILES_PATH}) {
            File[] files = new File(path).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        // commit writes synchronously, so the user name is stored before the collection is
        // constructed.
        RuntimeEnvironment.getApplication().getSharedPreferences(AcademyManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(AcademyManager.USERNAME_SHARED_PREF_KEY, "ann").commit();
        mCollection = new RunCollection("ann");
        mCollection.loadLocalData();
    }

    /**
     * Minimal run JSON shared by the tests: they pass 0 as id for a run recorded on the phone and
     * a positive id for one the server lists; the date is fixed, so runs differ only by uuid and
     * id.
     */
    private static JSONObject run(String uuid, int id) throws Exception {
        return new JSONObject().put("uuid", uuid).put("date", "20261217101500").put("id", id)
                .put("details_data", new JSONArray());
    }

    @After
    public void tearDown() {
        AcademyTestSupport.stopDevices();
    }

    @Test
    public void serverListAddsNewRunsAndDropsRunsDeletedThere() throws Exception {
        // a flight of the phone, then uploaded
        mCollection.addRunDetail("local.txt", new ARAcademyRunDetails(run("local", 0)));
        RunInformation local = mCollection.getRunByUuid("local");
        assertTrue(local.needUpload());
        // Giving the run a server id marks it as uploaded, so its absence from the next server
        // list reads as a deletion on the server.
        local.setRunId(7);
        // The merge date is one millisecond after the run's last change; the drop expected below
        // relies on the server list being newer than that change.
        Date afterUpload = new Date(local.getLastModifyDate().getTime() + 1);

        // the server has another run, not the uploaded one any more
        mCollection.mergeServerRunList(afterUpload, Collections.singletonList(new ARAcademyRun(run("web", 9))));

        RunInformation web = mCollection.getRunByUuid("web");
        assertNotNull(web);
        assertTrue(web.needDownload());
        // The new server run is the one queued for download.
        assertEquals(web, mCollection.getDownloadHolder().getOne());
        assertTrue(local.needToLocallyRemove());
        // The removed local run is gone from the summary list, which now holds only the server
        // run.
        assertEquals(Collections.singletonList(web.getRunSummary()), mCollection.getRunSummaryList());
    }

    @Test
    public void serverListingAPendingUploadCountsAsUploaded() throws Exception {
        mCollection.addRunDetail("a.txt", new ARAcademyRunDetails(run("a", 0)));
        // The server lists the pending upload's uuid with id 3; the merge adopts that id and
        // cancels the upload instead of sending the run again.
        mCollection.mergeServerRunList(new Date(), Arrays.asList(new ARAcademyRun(run("a", 3))));
        assertEquals(0, mCollection.getUploadHolder().getJobCount());
        assertEquals(3, mCollection.getRunByUuid("a").getRunId());
        assertFalse(mCollection.getRunByUuid("a").needUpload());
    }

    @Test
    public void emptyServerListChangesNothing() throws Exception {
        mCollection.addRunDetail("a.txt", new ARAcademyRunDetails(run("a", 0)));
        mCollection.getRunByUuid("a").setRunId(3);
        // Even with a merge date after the local change, an empty list must not remove anything:
        // it is not read as every run having been deleted.
        mCollection.mergeServerRunList(new Date(System.currentTimeMillis() + 1000), Collections.<ARAcademyRun>emptyList());
        assertFalse(mCollection.getRunByUuid("a").needToLocallyRemove());
    }

    @Test
    public void runsAndTheirPendingWorkSurviveARestart() throws Exception {
        mCollection.addRunDetail("a.txt", new ARAcademyRunDetails(run("a", 0)));
        mCollection.getRunByUuid("a").setRunId(3);
        // The grade change must leave a pending grade update that survives on disk.
        mCollection.getRunByUuid("a").updateGrade(5, true);

        // A second collection for the same user sees only what was written to disk, as after an
        // app restart.
        RunCollection reloaded = new RunCollection("ann");
        reloaded.loadLocalData();
        RunInformation run = reloaded.getRunByUuid("a");
        assertEquals(3, run.getRunId());
        assertEquals(5, run.getRunSummary().getGrade());
        assertTrue(run.needUploadAirTraffic());
        assertEquals(run, reloaded.getUpdateGradeHolder().getOne());
        // The run already has a server id, so the reload must not queue it for upload again.
        assertNull(reloaded.getUploadHolder().getOne());
    }
}
