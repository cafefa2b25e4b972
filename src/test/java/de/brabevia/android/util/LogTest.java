/*
 * Tests the logging path from end to end. ZLog lines are buffered by LogBuffer and flushed into
 * the AppLog table of LogDatabase. A cleanup pass runs when a new buffer starts, and LogSyncHelper
 * schedules WorkManager jobs that upload unsynced rows to a local Webservice. Before each test the
 * singletons are shut down and their static references dropped, so each test starts like a new
 * process. Assertions read AppLog with raw SQL, and asynchronous steps are waited for with
 * Webservice.await polling a condition.
 */
package de.brabevia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.LoginActivity;
import de.brabevia.android.Webservice;
import de.brabevia.android.database.LogDatabase;
import de.brabevia.zlog.ZLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private BrabeviaApplication app;

    /**
     * A process starts with no LogBuffer, LogDatabase or WorkManager; Robolectric keeps static
     * singletons of earlier tests, whose application has ended (onTerminate shut the buffer down).
     */
    @Before
    public void freshProcess() throws Exception {
        app = (BrabeviaApplication) RuntimeEnvironment.getApplication();
        // The old buffer is shut down and the database closed before their references are dropped,
        // so no leftover instance keeps working beside the new one.
        LogBuffer.getInstance(app).shutdown();
        LogDatabase.getInstance(app).close();
        // Clears each field typed as the class itself, so the next getInstance builds a new
        // object.
        for (Class<?> c : new Class<?>[]{LogBuffer.class, LogDatabase.class, WorkManagerImpl.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private SQLiteDatabase db() {
        return LogDatabase.getInstance(app).getWritableDatabase();
    }

    /**
     * Returns column 0 of every row as a string; try-with-resources closes the cursor even if
     * reading fails.
     */
    private List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** A new process' buffer cleans up first; a line flushed after it shows that it is done. */
    private List<String> messagesAfterCleanup() throws Exception {
        ZLog.i("barrier");
        LogBuffer.getInstance(app).requestFlushAsync();
        Webservice.await(() -> rows("SELECT id FROM AppLog WHERE message='barrier'").size() > 0);
        return rows("SELECT message FROM AppLog ORDER BY id");
    }

    @Test
    public void zlogLinesLandInAppLogWhenTheAppIsHidden() throws Exception {
        // A 5000-character message is stored cut to 3997 characters plus "...", which is 4000 in
        // all.
        char[] longMessage = new char[5000];
        java.util.Arrays.fill(longMessage, 'x');
        ZLog.d("one");
        ZLog.i("two");
        ZLog.w("three");
        ZLog.e(new String(longMessage));
        // Hiding the UI triggers a flush of the buffered lines into AppLog.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        String sql = "SELECT level||' '||tag||' '||message FROM AppLog WHERE tag='LogTest' ORDER BY id";
        // The flush is asynchronous, so the test polls until all four rows exist.
        Webservice.await(() -> rows(sql).size() == 4);
        assertEquals(java.util.Arrays.asList("DEBUG LogTest one", "INFO LogTest two", "WARN LogTest three",
                "ERROR LogTest " + new String(longMessage, 0, 3997) + "..."), rows(sql));
    }

    @Test
    public void stoppingTheAppFlushesTheLogOnBackground() throws Exception {
        // Runs the androidx-startup initializers as at a real app start, so the app's
        // lifecycle-driven hooks are in place.
        Robolectric.setupContentProvider(InitializationProvider.class, "de.brabevia.androidapp.androidx-startup");
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop();
        // Advances the main looper clock by a second so that delayed background callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(messagesAfterCleanup().contains("LogBuffer flushed on app background"));
    }

    @Test
    public void cleanupKeepsSevenCalendarDaysUpToTheNewestEntry() throws Exception {
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        // Local midnight six days back is the cutoff, so today plus the six days before it, seven
        // calendar days, are kept.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -6);
        long cutoff = day.getTimeInMillis();
        // The rows sit just inside the cutoff ("first day"), one millisecond outside it, once
        // unsynced and once synced, and three days in the future.
        Object[][] rows = {{now + 3 * 86400000L, 0, "future"}, {cutoff, 0, "first day"},
                {cutoff - 1, 0, "too old"}, {cutoff - 1, 1, "too old, synced"}, {now, 1, "newest"}};
        for (Object[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("timestamp", (Long) r[0]);
            v.put("synced", (Integer) r[1]);
            v.put("message", (String) r[2]);
            v.put("level", "I");
            v.put("tag", "T");
            db().insert("AppLog", null, v);
        }
        List<String> kept = messagesAfterCleanup();
        assertTrue(kept.containsAll(java.util.Arrays.asList("future", "first day", "newest")));
        assertFalse(kept.contains("too old") || kept.contains("too old, synced"));
        // Both old rows are deleted, but the cleanup message counts only the unsynced one.
        assertTrue(rows("SELECT message FROM AppLog WHERE tag='LogBuffer'").get(0)
                .startsWith("Log cleanup: deleted 1 unsynced entries."));
    }

    @Test
    public void cleanupDropsTheOldestTenthWhileAboveFiftyMegabytes() throws Exception {
        // Inserts 13000 rows whose messages are hex of 2000 random bytes, 4000 characters each,
        // about 52 MB of text, above the 50 MB limit.
        db().execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x+1 FROM n WHERE x<13000)"
                + " INSERT INTO AppLog (timestamp, level, tag, message) SELECT ?, 'I', 'T', hex(randomblob(2000)) FROM n",
                new Object[]{System.currentTimeMillis()});
        long first = Long.parseLong(rows("SELECT MIN(id) FROM AppLog").get(0));
        // A tenth of the row count; with 13000 rows this is 1300, so ids first through first+1299
        // should go.
        long tenth = DatabaseUtils.queryNumEntries(db(), "AppLog") / 10;
        messagesAfterCleanup();
        // The cleanup's own log line is excluded, since it is written after the deletion with a
        // new id.
        assertEquals(String.valueOf(first + tenth), rows("SELECT MIN(id) FROM AppLog WHERE tag!='LogBuffer'").get(0));
        assertTrue(rows("SELECT message FROM AppLog WHERE tag='LogBuffer'").get(0)
                .endsWith("all entries through id " + (first + tenth - 1) + " were also deleted."));
        // Live pages times page size must be at most 50 << 20, which is 52428800 bytes.
        assertTrue(DatabaseUtils.longForQuery(db(), "SELECT (page_count - freelist_count) * page_size"
                + " FROM pragma_page_count, pragma_freelist_count, pragma_page_size", null) <= 50L << 20);
    }

    private void validatedNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets the validated capability so that sync work sees a usable
        // connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** Runs syncLogsNow and waits until WorkManager has finished the manual run. */
    private WorkInfo.State syncNow() throws Exception {
        // Buffered lines are written to AppLog first, since the upload reads only the table.
        LogBuffer.getInstance(app).forceFlush();
        LogSyncHelper.syncLogsNow(app);
        Webservice.await(() -> {
            try {
                return work(LogSyncHelper.MANUAL_WORK_NAME).get(0).getState().isFinished();
            } catch (Exception e) {
                // Checked exceptions from the future are rethrown unchecked because the polled
                // lambda cannot throw them.
                throw new RuntimeException(e);
            }
        });
        return work(LogSyncHelper.MANUAL_WORK_NAME).get(0).getState();
    }

    private String received(Webservice webservice) throws Exception {
        StringBuilder all = new StringBuilder();
        // Each stored upload is JSON whose logContent is base64 of gzipped UTF-8 text; the decoded
        // texts are concatenated, and a missing logs directory gives "".
        File[] files = webservice.store.resolve("logs").toFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            String content = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getString("logContent");
            all.append(new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(content)))
                    .readAllBytes(), "UTF-8"));
        }
        return all.toString();
    }

    @Test
    public void syncLogsNowSendsUnsyncedRowsAndMarksThemSynced() throws Exception {
        validatedNetwork();
        try (Webservice webservice = new Webservice()) {
            LogSyncHelper.enableLogSync(app); // in the settings before login
            ZLog.i("line to upload");
            // Without a session the manual run fails and nothing reaches the server.
            assertEquals(WorkInfo.State.FAILED, syncNow()); // no session
            assertEquals("", received(webservice));

            Webservice.grantSession();
            assertEquals(WorkInfo.State.SUCCEEDED, syncNow());
            assertTrue(received(webservice).contains(" INFO LogTest: line to upload\n"));
            // After a successful upload the row's synced column reads 1.
            assertEquals(Collections.singletonList("1"), rows("SELECT synced FROM AppLog WHERE message='line to upload'"));
        }
    }

    @Test
    public void serverErrors400404And501TurnLogSyncOff() throws Exception {
        validatedNetwork();
        try (Webservice webservice = new Webservice()) {
            // The server answers each upload with the given code. For 400, 501 and 404 sync is
            // switched off and flagged as a server error; 500 leaves it enabled. In every case the
            // line stays unsynced.
            for (int code : new int[]{400, 501, 500, 404}) {
                webservice.edit("users", "[{\"id\": 10, \"login\": \"dora\", \"password\": \"secret\", \"org\": 3,"
                        + " \"logUploadError\": " + code + "}]");
                // State from the previous code is reset: session cleared and sync toggled off and
                // on so that each round starts enabled.
                Session.clearSession();
                LogSyncHelper.disableLogSync(app);
                LogSyncHelper.enableLogSync(app);
                Webservice.grantSession("dora", 10, "SINGLEJOB", Collections.<String>emptySet());
                ZLog.i("line " + code);
                assertEquals(WorkInfo.State.FAILED, syncNow());
                assertEquals(code == 500, LogSyncHelper.isLogSyncEnabled(app));
                assertEquals(code != 500, LogSyncHelper.isSyncDisabledDueToServerError(app));
                assertEquals(Collections.singletonList("0"), rows("SELECT synced FROM AppLog WHERE message=?", "line " + code));
            }
            assertEquals("", received(webservice));
            // while the server refused, neither enabling nor a manual run goes ahead
            LogSyncHelper.enableLogSync(app);
            assertFalse(LogSyncHelper.isLogSyncEnabled(app));
            ShadowToast.reset();
            LogSyncHelper.syncLogsNow(app);
            // A manual run refused because of the server error shows this toast instead of
            // scheduling work.
            assertEquals("Log upload is not supported by the server", ShadowToast.getTextOfLatestToast());
        }
    }

    private boolean periodicSyncScheduled() throws Exception {
        // Any unfinished work under the periodic unique name counts as scheduled.
        for (WorkInfo w : work("LogSyncWorker")) {
            if (!w.getState().isFinished()) return true;
        }
        return false;
    }

    @Test
    public void logoutPausesLogSyncAndTheNextLoginStartsItIfEnabled() throws Exception {
        try (Webservice ignored = new Webservice()) {
            Webservice.grantSession();
            LogSyncHelper.enableLogSync(app);
            assertTrue(periodicSyncScheduled());

            // Logout cancels the periodic work but leaves the enabled setting on.
            new LogoutHelper(app).onLogout();
            assertFalse(periodicSyncScheduled());
            assertTrue(LogSyncHelper.isLogSyncEnabled(app));
            LogSyncHelper.startLogSyncIfEnabled(app); // without a session nothing starts
            assertFalse(periodicSyncScheduled());

            Webservice.grantSession(); // a granted login, which then calls:
            LogSyncHelper.startLogSyncIfEnabled(app);
            assertTrue(periodicSyncScheduled());

            // Disabling cancels the work and turns the setting off, so a later start does nothing
            // even with a session.
            LogSyncHelper.disableLogSync(app);
            assertFalse(periodicSyncScheduled());
            LogSyncHelper.startLogSyncIfEnabled(app);
            assertFalse(periodicSyncScheduled());
        }
    }
}
