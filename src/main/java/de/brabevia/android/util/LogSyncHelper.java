/*
 * Controls whether device logs are uploaded in the background by keeping two flags in private
 * shared preferences and turning them into WorkManager jobs. Enabling stores the on flag and asks
 * the log buffer to flush. It schedules one unique periodic LogSyncWorker job only while a user
 * session exists; otherwise the flag stays set so startLogSyncIfEnabled can schedule the job after
 * login. Disabling clears the flag, records whether a server error caused it, and cancels the
 * periodic job. While the server-error flag is true, enableLogSync and syncLogsNow do nothing but
 * post an alert. Manual runs use a separate unique name, and onUserLoggedOut cancels both names
 * without touching the flags.
 */
package de.brabevia.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for managing log synchronization.
 * Provides methods to enable/disable log synchronization.
 */
public class LogSyncHelper {

    /**
     * Unique name of the periodic job; enqueueing under it with UPDATE replaces the existing
     * schedule instead of adding a second job, and every cancel call relies on the same name.
     */
    private static final String WORK_NAME = "LogSyncWorker";
    /**
     * Separate unique name for one-time manual runs, so a manual request never replaces or cancels
     * the periodic schedule; only onUserLoggedOut cancels both.
     */
    public static final String MANUAL_WORK_NAME = "LogSyncWorkerManual";
    private static final String PREFS_NAME = "de.brabevia.log.sync.prefs";
    private static final String PREF_ENABLED = "sync_enabled";
    /**
     * Within this class it is set only by disableLogSync(context, true) and cleared only by
     * disableLogSync(context, false); while true it blocks enableLogSync and syncLogsNow.
     */
    private static final String PREF_SYNC_DISABLED_BY_ERROR = "sync_disabled_by_error";

    /**
     * Enables log synchronization with a default interval of 15 minutes, WorkManager's shortest
     *
     * @param context Application context
     */
    public static void enableLogSync(Context context) {
        // Default-Interval: 15 Minuten
        enableLogSync(context, 15, TimeUnit.MINUTES);
    }

    /**
     * Enables log synchronization with a specified interval in hours
     *
     * @param context Application context
     * @param intervalHours Interval in hours in which logs should be uploaded
     */
    public static void enableLogSync(Context context, int intervalHours) {
        // Pass the hours on with their time unit
        enableLogSync(context, intervalHours, TimeUnit.HOURS);
    }

    /**
     * Enables log synchronization with a specified interval and time unit
     *
     * @param context Application context
     * @param intervalValue Interval value
     * @param timeUnit Time unit (MINUTES, HOURS, etc.)
     */
    public static void enableLogSync(Context context, int intervalValue, TimeUnit timeUnit) {
        // Ensure minimum intervals
        if (timeUnit == TimeUnit.MINUTES && intervalValue < 1) {
            // Values below 1 are replaced: (0, MINUTES) becomes 15 minutes and (0, HOURS) becomes 1
            // hour; other units pass through unchanged.
            intervalValue = 15; // Default: 15 minutes
        } else if (timeUnit == TimeUnit.HOURS && intervalValue < 1) {
            intervalValue = 1; // Default: 1 hour
        }

        // Check if sync was previously disabled due to a server error
        if (isSyncDisabledDueToServerError(context)) {
            // This check comes before anything is saved, so a server-rejected sync never turns the
            // enabled flag back on or schedules work.
            ZLog.w("Log sync was previously disabled due to server error. Not enabling.");
            showErrorNotification(context, "Log synchronization cannot be enabled because the server doesn't support this feature.");
            return;
        }

        // Save setting
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag is written before the login check, so enabling while logged out is remembered
        // and picked up later by startLogSyncIfEnabled.
        prefs.edit().putBoolean(PREF_ENABLED, true).apply();

        // Initialize buffer immediately and request a flush
        try {
            // Any exception from the buffer is swallowed, so scheduling still goes ahead.
            LogBuffer.getInstance(context).requestFlushAsync();
        } catch (Exception ignore) {}

        // Only start WorkManager if a user is logged in
        if (!isUserLoggedIn()) {
            // If no user is logged in, cancel any existing work and don't start a new one
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
            // The cancel removes a periodic job left over from an earlier session, while the
            // stored flag stays true for the next login.
            ZLog.i("Log synchronization enabled, starts after login");
            return;
        }

        // Configure constraints (only network availability required)
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Create periodic work request
        PeriodicWorkRequest syncWorkRequest =
                new PeriodicWorkRequest.Builder(LogSyncWorker.class, intervalValue, timeUnit)
                        .setConstraints(constraints)
                        .build();

        // Schedule the work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                syncWorkRequest
        );

        // For example, 15 and MINUTES are logged as "running every 15 minutes".
        String intervalString = intervalValue + " " + timeUnit.toString().toLowerCase();
        ZLog.i("Log synchronization enabled, running every " + intervalString);
    }

    /**
     * Disables log synchronization
     *
     * @param context Application context
     */
    public static void disableLogSync(Context context) {
        // By default, the sync is disabled by user / non-error
        disableLogSync(context, false);
    }

    /**
     * Disables log synchronization
     *
     * @param context Application context
     * @param dueToServerError If true, the sync was disabled because the server doesn't support this feature
     */
    public static void disableLogSync(Context context, boolean dueToServerError) {
        // Save setting
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both keys are written in one edit, so a call with false also clears an earlier
        // server-error flag and lets enableLogSync work again.
        prefs.edit()
                .putBoolean(PREF_ENABLED, false)
                .putBoolean(PREF_SYNC_DISABLED_BY_ERROR, dueToServerError)
                .apply();

        // Disable WorkManager operation
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);

        ZLog.i("Log synchronization disabled" + (dueToServerError ? " due to server error" : ""));
    }

    /**
     * Checks at application startup if synchronization is enabled
     * and restores state if necessary
     *
     * @param context Application context
     */
    public static void startLogSyncIfEnabled(Context context) {
        // Rescheduling always uses the 15-minute default, because the interval given to an
        // earlier enableLogSync call is not stored.
        if (isLogSyncEnabled(context)) {
            // This will handle user login checks and scheduling appropriately
            enableLogSync(context);
        }
    }

    /**
     * Called when a user logs out. Halts log synchronization until they log back in.
     *
     * @param context Application context
     */
    public static void onUserLoggedOut(Context context) {
        // We don't want to disable the sync permanently, just halt the current work
        // until the next login
        WorkManager workManager = WorkManager.getInstance(context);
        // Only the jobs are cancelled; the preferences are untouched, so the next
        // startLogSyncIfEnabled after login schedules the job again.
        workManager.cancelUniqueWork(WORK_NAME);
        // A pending manual run is cancelled too; the worker would otherwise start it and fail at
        // its login check.
        workManager.cancelUniqueWork(MANUAL_WORK_NAME);
        ZLog.i("Log synchronization paused until next login");
    }

    /**
     * Checks if a user is currently logged in
     *
     * @return true if a user is logged in
     */
    static boolean isUserLoggedIn() {
        // Both the session flag and a user model are required; if either is missing the user
        // counts as logged out. The worker checks this before each sync run.
        return Session.isLoggedIn() && Session.modelUser != null;
    }

    /**
     * Checks if log synchronization is enabled
     *
     * @param context Application context
     * @return true if synchronization is enabled
     */
    public static boolean isLogSyncEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key was never written, so a fresh install starts with sync
        // off.
        return prefs.getBoolean(PREF_ENABLED, false);
    }

    /**
     * Checks if sync was disabled due to server error
     *
     * @param context Application context
     * @return true if sync was disabled due to server error
     */
    public static boolean isSyncDisabledDueToServerError(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_SYNC_DISABLED_BY_ERROR, false);
    }
    
    /**
     * Triggers an immediate log synchronization
     * 
     * @param context Application context
     */
    public static void syncLogsNow(Context context) {
        // Unlike enableLogSync this path does not check login; the worker fails a manual run
        // itself when no user is logged in. Enqueueing with KEEP means that a second request while
        // a manual run is pending or running does not start another one.
        ZLog.i("Triggering immediate log synchronization");
        
        // Check if sync was previously disabled due to a server error
        if (isSyncDisabledDueToServerError(context)) {
            ZLog.w("Log sync was previously disabled due to server error. Not syncing.");
            showErrorNotification(context, "Log synchronization cannot be performed because the server doesn't support this feature.");
            // Toast.makeText needs a thread with a Looper, so this method is meant to be called
            // from the main thread.
            Toast.makeText(context, "Log upload is not supported by the server", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Configure constraints (only network availability required)
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Create one-time work request, marked as manual
        OneTimeWorkRequest syncWorkRequest =
                new OneTimeWorkRequest.Builder(LogSyncWorker.class)
                        .setConstraints(constraints)
                        .setInputData(new Data.Builder()
                                .putBoolean(LogSyncWorker.KEY_MANUAL, true)
                                .build())
                        .build();

        // Schedule the work
        WorkManager.getInstance(context).enqueueUniqueWork(
                MANUAL_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                syncWorkRequest
        );
    }

    /**
     * Shows a notification to the user about an error
     *
     * @param context Application context
     * @param message Error message
     */
    private static void showErrorNotification(Context context, String message) {
        // LogSyncWorker uses the same id for its "uploading" notification, so each one replaces
        // the other.
        final int ERROR_NOTIFICATION_ID = 1002;

        NotificationManager mNotificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null; in that case no notification is shown.
        if(mNotificationManager == null) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, BrabeviaApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Log Sync Error")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // A fixed id replaces the previous error notification instead of stacking a new one.
        mNotificationManager.notify(ERROR_NOTIFICATION_ID, notificationBuilder.build());
    }
}
