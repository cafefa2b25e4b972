/*
 * Reaches MainActivity the way the app does, through a saved session that LoginActivity forwards,
 * then checks the main screen and logout. The logout test seeds every database table, the update
 * alarm, the last-update time and log sync, clicks logout, and then checks that the tables are
 * empty, the alarm is gone, the session and password are cleared, the log sync work is cancelled
 * while still enabled, one LogoutEvent reached the checkpoint bus and the login screen was
 * started.
 */
package de.brabevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.squareup.otto.Subscribe;

import de.brabevia.android.checkpoint.events.LogoutEvent;
import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.downloader.alarmupdater.AlarmUpdater;
import de.brabevia.android.preferences.PrefsActivity;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private int logoutEvents;

    /**
     * The test object itself subscribes to the checkpoint bus and counts each LogoutEvent it
     * receives.
     */
    @Subscribe
    public void onLogout(LogoutEvent event) {
        logoutEvents++;
    }

    /** The saved session takes LoginActivity straight to MainActivity, started by its intent. */
    @Before
    public void setUp() throws Exception {
        Webservice.grantSession();
        Session.userid = -1;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the intent LoginActivity started gives MainActivity the same intent it
        // gets in the app.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void mainScreenShowsTheUserAndOpensTheSettings() {
        MainActivity activity = main.get();
        assertEquals(activity.getString(R.string.main_logged_in_as, "anna"),
                ((TextView) activity.findViewById(R.id.user)).getText().toString());
        assertFalse(MainActivity.isAppInBackground());
        activity.findViewById(R.id.settings).performClick();
        assertEquals(PrefsActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.pause();
        // Pausing the activity flips isAppInBackground to true, so the flag follows the activity's
        // lifecycle.
        assertTrue(MainActivity.isAppInBackground());
    }

    @Test
    public void logoutClearsEverythingAndShowsTheLoginScreen() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // Tables are listed from sqlite_master, leaving out Android's metadata and SQLite's
        // sequence table, so tables added later are covered without changing the test.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT IN ('android_metadata','sqlite_sequence')", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // One row per table makes each count start at 1 or more, so the zero counts after logout
        // show a real deletion.
        for (String table : tables) db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
        new AlarmUpdater(app).setAlarm();
        new AssignmentUpdatePreferences(app).setLastUpdate(42);
        LogSyncHelper.enableLogSync(app);
        BrabeviaApplication.getCheckpointBus().register(this);

        MainActivity activity = main.get();
        activity.findViewById(R.id.logout).performClick();

        db = new DatabaseHelper(app).getWritableDatabase();
        for (String table : tables) {
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
                c.moveToFirst();
                assertEquals(table, 0, c.getInt(0));
            }
        }
        // After logout the updater reports the alarm as due to be started again and no alarm is
        // scheduled.
        assertTrue(new AlarmUpdater(app).shouldStartAlarm());
        assertTrue(Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertFalse(Session.isLoggedIn());
        assertEquals("", PreferenceHelper.getPass());
        // This name is AssignmentUpdatePreferences' PREFS_NAME; its clear, written with commit,
        // leaves no keys.
        assertTrue(app.getSharedPreferences("de.brabevia.assignment.update.prefs", 0).getAll().isEmpty());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LogSyncWorker").get();
        // Only the latest LogSyncWorker entry is checked; it must be cancelled, yet the next line
        // shows the enabled flag stays true.
        assertEquals(WorkInfo.State.CANCELLED, work.get(work.size() - 1).getState());
        assertTrue(LogSyncHelper.isLogSyncEnabled(app));
        // The click runs on the main thread, where MainThreadBus delivers at once, so the count is
        // already final here.
        assertEquals(1, logoutEvents);
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
