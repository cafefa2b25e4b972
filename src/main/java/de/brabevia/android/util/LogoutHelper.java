/*
 * Resets local app state on logout by running the database helper's upgrade routine, dropping
 * registered synchronizers, clearing the session and the assignment update time, pausing log sync,
 * and finally posting a LogoutEvent.
 */
package de.brabevia.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.checkpoint.events.LogoutEvent;
import de.brabevia.android.database.DatabaseHelper;
import de.brabevia.android.schedule.updater.net.AssignmentUpdatePreferences;

public class LogoutHelper {

    private Context context;

    public LogoutHelper(Context context) {
        this.context = context;
    }

    /**
     * Called during the logout process.
     * Clears all local data.
     */
    public void onLogout() {

        // Clear database
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // onUpgrade is called directly with equal old and new versions, so SQLiteOpenHelper's own
        // version comparison is bypassed.
        databaseHelper.onUpgrade(database, DatabaseHelper.DATABASE_VERSION, DatabaseHelper.DATABASE_VERSION);
        database.close();

        // Clear synchronizers
        BrabeviaApplication.getSynchronizationHelper().removeRegisteredSynchronizers();

        // Clear session
        Session.clearSession();

        // Clear assignment update time
        AssignmentUpdatePreferences assignmentUpdatePreferences = new AssignmentUpdatePreferences(context);
        // This runs after Session.clearSession. The log-sync pause and the LogoutEvent follow, so
        // event subscribers see state that is already cleared, while the log-sync enabled flag
        // survives for the next login.
        assignmentUpdatePreferences.clear();

        // Stop log synchronization and await the next login
        LogSyncHelper.onUserLoggedOut(context);

        // Post logout event
        BrabeviaApplication.getCheckpointBus().post(new LogoutEvent());

    }
}
