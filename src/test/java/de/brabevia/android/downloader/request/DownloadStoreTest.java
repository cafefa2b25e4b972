/*
 * Checks how downloaded data ends up in the app's content providers. Each test starts a fresh
 * Webservice and saves the default granted session. The update helper clears the stored update
 * state, forces an assignment update and waits for the last_update preference, while fetch sends
 * one request through the app's async downloader and waits on the done flag. The rows helper turns
 * a table into one string, with the columns of a row separated by spaces and each row ended by a
 * semicolon, so a single assertion checks row order and every column. Between steps,
 * Webservice.edit rewrites the server's JSON data.
 */
package de.brabevia.android.downloader.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.Webservice;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignmentLastNext;
import de.brabevia.android.schedule.database.ProviderJop;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.schedule.updater.net.AssignmentUpdateStarter;
import de.brabevia.android.util.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The assignment download, one worker's assignments and the worker lookup, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {

    private final BrabeviaApplication app = (BrabeviaApplication) RuntimeEnvironment.getApplication();
    private Webservice webservice;
    /**
     * The callback writes result and done, and the test reads them after await. fetch sets done
     * back to false before each request.
     */
    private IHttpResponse result;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        webservice = new Webservice();
        // Every test starts logged in as the default user, just as after a granted login.
        Webservice.grantSession();
    }

    @After
    public void tearDown() {
        webservice.close();
    }

    private void update() throws Exception {
        // Clearing the update preferences removes last_update, so the await below waits for this
        // update instead of returning at once because of an earlier one.
        new AssignmentUpdatePreferences(app).clear();
        new AssignmentUpdateStarter(app).forceUpdate();
        // If the update does not finish within the ten seconds of await, the assertions that
        // follow see the old rows and fail.
        Webservice.await(() -> app.getSharedPreferences("de.brabevia.assignment.update.prefs", 0).contains("last_update"));
    }

    private <T extends IHttpResponse> T fetch(Class<T> type, IHttpRequest<T> request) throws Exception {
        done = false;
        // Both callbacks store the response and set done, so fetch returns on success and on error
        // alike, and the caller checks which it was.
        app.getDownloaderFactory().getAsyncDownloader(new IDownloaderCallback<T>() {
            public void onDownloadSuccess(T r) { result = r; done = true; }
            public void onDownloadError(T r) { result = r; done = true; }
        }, type).download(request);
        Webservice.await(() -> done);
        // If await ran out of time, done is still false and the test fails here instead of reading
        // an old result.
        assertTrue(done);
        // Class.cast lets null through, and the offline miss in
        // findWorkerStoresOnceOnlineAndLooksUpOffline depends on that.
        return type.cast(result);
    }

    private String rows(Uri uri, String... cols) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(uri, cols, null, null, null)) {
            while (c.moveToNext()) {
                // The columns of a row are joined by single spaces with no leading space. For
                // example, _id 1 and name Assembly give "1 Assembly;".
                for (int i = 0; i < cols.length; i++) s.append(i == 0 ? "" : " ").append(c.getString(i));
                s.append(';');
            }
        }
        return s.toString();
    }

    private String assignments() {
        // The columns are _id, user_id, job_id and date_end. For example, "101 21 1 …" is
        // assignment 101 for worker 21 on job 1.
        return rows(ProviderAssignment.CONTENT_URI, "_id", "user_id", "job_id", "date_end");
    }

    private String breaks() {
        return rows(ProviderAssignmentBreak.CONTENT_URI, "_id", "assignment_id", "user_id", "date_end");
    }

    @Test
    public void forceUpdateFillsTheTablesAndTheNextDownloadReplacesThem() throws Exception {
        update();
        assertEquals("1 Assembly;2 Packing;", rows(ProviderJop.CONTENT_URI, "_id", "name"));
        assertEquals("21 0021 Meyer Jonas NFC-0021 1;22 0022 Kaya Elif NFC-0022 0;",
                rows(ProviderWorker.CONTENT_URI, ProviderWorker.available));
        assertEquals("101 21 1 1798214400000;102 22 2 1798214400000;", assignments());
        assertEquals("1001 101 21 1798198200000;1002 102 22 1798201800000;1003 102 22 1798208100000;", breaks());
        String lastNext = "21 1798099200000 1798185600000;22 1798099200000 1798185600000;";
        assertEquals(lastNext, rows(ProviderAssignmentLastNext.CONTENT_URI, "user_id", "last_date", "next_date"));

        // On the server, assignment 101 now has job 2 and a single break 1004, and 103 takes the
        // place of 102. The expected rows show that the second update replaces the tables
        // entirely, so 102 and breaks 1001 to 1003 are removed.
        webservice.edit("assignments", "[{id:101,userId:21,jobId:2,end:6,breaks:[{id:1004,end:7}]},"
                + "{id:103,userId:22,jobId:1,end:8}]");
        webservice.edit("lastNext", "[{userId:22,last:1,next:2}]");
        update();
        assertEquals("101 21 2 6;103 22 1 8;", assignments());
        assertEquals("1004 101 21 7;", breaks());
        // The new lastNext list names only worker 22, so the row for worker 21 is removed as well.
        assertEquals("22 1 2;", rows(ProviderAssignmentLastNext.CONTENT_URI, "user_id", "last_date", "next_date"));
    }

    @Test
    public void oneWorkersDownloadReplacesOnlyItsRowsAndNeedsExactlyOneWorker() throws Exception {
        update();
        webservice.edit("assignments", "[{id:104,userId:21,jobId:2,end:9,breaks:[{id:1005,end:5}]},"
                + "{id:105,userId:22,jobId:1,end:8}]");
        // NFC-0021 is worker 21's identification. Only worker 21's rows are replaced: 101 and
        // break 1001 go, 104 and break 1005 arrive, 102 stays and 105 is not stored.
        fetch(ResponseAssignments.class, new RequestWorkerAssignments("NFC-0021"));
        assertEquals("102 22 2 1798214400000;104 21 2 9;", assignments());
        assertEquals("1002 102 22 1798201800000;1003 102 22 1798208100000;1005 104 21 5;", breaks());

        // Both workers now share the identification T, so the lookup matches two workers.
        webservice.edit("workers", "[{id:21,identification:'T'},{id:22,identification:'T'}]");
        String workers = rows(ProviderWorker.CONTENT_URI, ProviderWorker.available);
        // The request still reports success, but neither the assignments nor the worker table
        // change.
        assertTrue(fetch(ResponseAssignments.class, new RequestWorkerAssignments("T")).isSuccess());
        assertEquals("102 22 2 1798214400000;104 21 2 9;", assignments());
        assertEquals(workers, rows(ProviderWorker.CONTENT_URI, ProviderWorker.available));
    }

    @Test
    public void findWorkerStoresOnceOnlineAndLooksUpOffline() throws Exception {
        // The first lookup is answered online and stores worker 22 in the worker table.
        ResponseFindWorker found = fetch(ResponseFindWorker.class, new RequestFindWorker("NFC-0022"));
        assertEquals(22, found.getWorker().getId());
        String stored = "22 0022 Kaya Elif NFC-0022 0;";
        assertEquals(stored, rows(ProviderWorker.CONTENT_URI, ProviderWorker.available));
        // After the server renames worker 22, a second lookup still returns id 22, and the stored
        // row keeps its old values.
        webservice.edit("workers", "[{id:22,name:'Other',identification:'NFC-0022'}]");
        assertEquals(22, fetch(ResponseFindWorker.class, new RequestFindWorker("NFC-0022")).getWorker().getId());
        assertEquals(stored, rows(ProviderWorker.CONTENT_URI, ProviderWorker.available));

        // The update stores both workers with their new identifications. The server is then
        // stopped, so the lookups below have to use the local table.
        webservice.edit("workers", "[{id:21,identification:'a'},{id:22,identification:'stf:21x'}]");
        update();
        webservice.close();
        // Gives the destroyed server process time to exit before the offline lookups.
        Thread.sleep(200);
        // Offline, "stf:21" resolves to worker 21, while "21x" resolves to worker 22, whose
        // identification is "stf:21x".
        assertEquals(21, fetch(ResponseFindWorker.class, new RequestFindWorker("stf:21")).getWorker().getId());
        assertEquals(22, fetch(ResponseFindWorker.class, new RequestFindWorker("21x")).getWorker().getId());
        // A code that matches no stored worker gives a null response.
        assertNull(fetch(ResponseFindWorker.class, new RequestFindWorker("stf:99")));
    }

    @Test
    public void alarmInANewProcessRestoresTheSavedSessionAndWithoutOneDoesNothing() throws Exception {
        // An exception thrown on a background thread does not fail the test by itself. The default
        // handler collects such exceptions so the test can assert at the end that none occurred.
        List<Throwable> escaped = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        // This is the same preference file that the update helper waits on for last_update.
        SharedPreferences updates = app.getSharedPreferences("de.brabevia.assignment.update.prefs", 0);
        try {
            // statics as at a new start; the saved session and the custom server stay in the prefs
            Session.userid = -1;
            Session.modelUser = null;
            // This address is not the test server. The broadcast's update can only succeed if it
            // reaches the custom server saved in the preferences.
            IHttpRequest.HOST = "https://webservice.example:8042/";
            // The broadcast reaches the receiver the way an alarm would start it.
            app.sendBroadcast(new Intent(app, AlarmUpdater.Receiver.class));
            Webservice.await(() -> updates.contains("last_update"));
            assertEquals("101 21 1 1798214400000;102 22 2 1798214400000;", assignments());
            assertTrue(updates.contains("last_update"));

            // The second half runs with no saved session. Clearing last_update lets the test see
            // whether any update ran.
            Session.clearSession();
            new AssignmentUpdatePreferences(app).clear();
            app.sendBroadcast(new Intent(app, AlarmUpdater.Receiver.class));
            // With nothing to wait for, the looper is run, the test sleeps one second and the
            // looper runs again, so any background work has a chance to act before the checks.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // "[]" means no exception escaped on any thread.
            assertEquals("[]", escaped.toString());
            assertFalse(updates.contains("last_update"));
        } finally {
            // Restores the handler so that later tests in the same JVM keep the usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
