/*
 * Uploads buffered log entries from LogBuffer to the server as a text report, gzip-compressed and
 * Base64-encoded, run by WorkManager periodically or once on request. doWork reads the manual flag
 * and syncLogs loops over batches. createLogContent builds a header plus up to BATCH_SIZE lines
 * and records their ids in processedLogIds, and uploadLogContent sends the text through the
 * application's async downloader, then waits on a latch for the callback. Entries are marked
 * synced only after a confirmed success, so failed or timed-out batches stay buffered for a later
 * run. Periodic runs send one batch; manual runs repeat until the entries that existed at the
 * start are done.
 */
package de.brabevia.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.BuildConfig;
import de.brabevia.android.LogUploadRequest;
import de.brabevia.android.LogUploadResponse;
import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

/**
 * Worker class that periodically synchronizes device logs to the server.
 * This worker runs in the background and uploads collected logs.
 */
public class LogSyncWorker extends Worker {

    /**
     * This preferences file is separate from LogSyncHelper's and holds the generated device id and
     * the time of the last successful upload.
     */
    private static final String LOG_PREFS = "de.brabevia.log.prefs";
    private static final String LAST_SYNC_TIME = "last_sync_time";
    private static final String DEVICE_ID = "device_id";

    // Größe in Bytes, ab der Logs gekürzt werden (derzeit 5MB)
    private static final int MAX_LOG_SIZE = 5 * 1024 * 1024;
    // Maximale Anzahl Log-Einträge pro Upload
    private static final int BATCH_SIZE = 5000;
    /** Inputdata key indicating a manual (user-requested) synchronization. */
    public static final String KEY_MANUAL = "manual";

    private final Context context;
    private String deviceId;
    /**
     * Holds the ids written by the latest createLogContent call and is refilled on each call, so
     * uploadLogContent copies it before the next batch can be built.
     */
    private List<Long> processedLogIds = new ArrayList<>();

    /**
     * States an upload attempt can end in
     */
    private static final int UPLOAD_WAITING = 0;
    private static final int UPLOAD_SUCCEEDED = 1;
    private static final int UPLOAD_FAILED = 2;
    /**
     * ABANDONED is set only by the waiting side. A success callback that finds this state marks
     * its own ids itself, because the run has already moved on.
     */
    private static final int UPLOAD_ABANDONED = 3;

    /**
     * How long an upload may stay pending before the sync run gives up on it
     */
    private static final long UPLOAD_WAIT_MS = 45000;

    public LogSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
        // The random UUID is created once and stored, so the device keeps the same base id across
        // runs.
        deviceId = prefs.getString(DEVICE_ID, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, deviceId).apply();
        }

        // Append the terminal name to deviceId for better identification of the device
        SharedPreferences terminalPrefs = PreferenceManager
                .getDefaultSharedPreferences(BrabeviaApplication.getContext());
        // The terminal name comes from the app's default preferences, read through the application
        // context rather than the worker's context.
        String terminalName = terminalPrefs.getString("de.brabevia.prefs.TerminalName", null);
        if (terminalName == null || terminalName.isEmpty()) {
            terminalName = "n/a";
        } else if (terminalName.length() > 50) {
            // Names longer than 50 characters are replaced by "n/a" like empty ones, which keeps
            // the suffix short.
            terminalName = "n/a";
        }
        // The suffix is added only in memory and the stored value stays the bare UUID, so a
        // renamed terminal shows its new name on the next run.
        deviceId = deviceId + "_" + terminalName;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Only LogSyncHelper.syncLogsNow sets this key; periodic requests carry no input data and
        // default to false.
        boolean manual = getInputData().getBoolean(KEY_MANUAL, false);
        Result result = syncLogs(manual);

        // Manual sync results are reported to the user via a toast
        if (manual && !isStopped()) {
            // No toast is shown if the worker was stopped. Result.success() equals any other
            // output-less success, which is what syncLogs returns.
            if (Result.success().equals(result)) {
                showToast("Log upload completed successfully");
            } else if (LogSyncHelper.isSyncDisabledDueToServerError(context)) {
                showToast("Log upload is not supported by the server");
            } else {
                showToast("Log upload failed, please try again");
            }
        }

        return result;
    }

    /**
     * Collects recent log entries and uploads them to the server.
     *
     * @param manual true if the sync was triggered manually
     * @return Result.success() or Result.failure()
     */
    private Result syncLogs(boolean manual) {
        ZLog.i("Starting log synchronization" + (manual ? " (manual)" : ""));

        // In background workers the user may have logged out in the meantime;
        // automatic syncs stay scheduled but skip the upload
        if (!LogSyncHelper.isUserLoggedIn()) {
            ZLog.w("User not logged in. Skipping log synchronization.");
            // Manual runs report failure, which makes doWork show the failure toast; periodic runs
            // report success and wait for their next interval.
            return manual ? Result.failure() : Result.success();
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
            // Zero means never synced. The value only feeds the report header's time range; which
            // entries are sent depends on LogBuffer's unsynced state, not on this time.
            long lastSyncTime = prefs.getLong(LAST_SYNC_TIME, 0);
            long currentTime = System.currentTimeMillis();

            // Safety check: Reset invalid lastSyncTime values
            // If lastSyncTime is in the future or more than 30 days in the past, reset it
            long thirtyDaysAgo = currentTime - (30L * 24 * 60 * 60 * 1000);
            // For example, a stored time 40 days old is before thirtyDaysAgo, so it is reset to 0
            // and the header then starts at the epoch.
            if (lastSyncTime > currentTime || lastSyncTime < thirtyDaysAgo) {
                ZLog.w("Invalid lastSyncTime detected: " + new java.util.Date(lastSyncTime).toString() +
                    " (current: " + new java.util.Date(currentTime).toString() + "). Resetting to 0.");
                prefs.edit().putLong(LAST_SYNC_TIME, 0).apply();
                lastSyncTime = 0;
            }

            LogBuffer buffer = LogBuffer.getInstance(context);
            
            // Run database diagnostics
            ZLog.d("Running database diagnostics...");
            buffer.diagnoseDatabase();

            // A manual sync only uploads entries that existed when the run
            // started; entries with higher ids are left for the next sync run.
            long maxId = manual ? buffer.getMaxUnsyncedId() : Long.MAX_VALUE;

            // Open entries after the previous batch, used to detect missing progress
            long remaining = Long.MAX_VALUE;

            // Each pass builds one batch and uploads it; manual runs then check progress.
            // remaining stays Long.MAX_VALUE only until the first upload has finished.
            while (true) {
                String logContent = createLogContent(lastSyncTime, maxId);
                // The first batch is uploaded even if it is empty; an empty
                // later batch means the remaining entries are gone.
                if (remaining != Long.MAX_VALUE && processedLogIds.isEmpty()) {
                    // An empty batch after the first one means nothing up to maxId was found any
                    // more, even though countUnsyncedEntries had reported open entries, so the run
                    // ends as success.
                    ZLog.i("Manual log synchronization: remaining entries were removed by the cleanup");
                    return Result.success();
                }

                // This returns true only after the server confirmed the upload and the batch ids
                // were marked synced.
                boolean uploadSuccess = uploadLogContent(logContent);
                if (uploadSuccess) {
                    // The stored time is the time the batch was built, taken at run start or
                    // refreshed between batches, not the time the upload completed.
                    prefs.edit().putLong(LAST_SYNC_TIME, currentTime).apply();
                    lastSyncTime = currentTime;
                }
                // Stop on the first failed batch
                if (!uploadSuccess) {
                    return Result.failure();
                }

                // Background runs process a single batch and continue with the
                // next run; manual runs continue right away until the end of
                // the upload is reached.
                if (!manual) {
                    // A periodic run sends at most BATCH_SIZE entries per interval; for example,
                    // 12,000 open entries take three runs.
                    return Result.success();
                }

                // Checked only between batches, so a stop request takes effect after the current
                // upload; entries already marked stay marked.
                if (isStopped()) {
                    ZLog.w("Manual log synchronization stopped, remaining entries are uploaded with the next sync");
                    return Result.failure();
                }

                // Only entries up to maxId are counted, so entries logged during a manual run
                // cannot keep it running.
                long unsyncedCount = buffer.countUnsyncedEntries(maxId);
                if (unsyncedCount == 0) {
                    return Result.success();
                }
                // Give up if the last batch did not reduce the open entries
                if (unsyncedCount >= remaining) {
                    // For example, 12,000 open entries drop to 7,000 after one batch and then to
                    // 2,000; if a count does not fall below remaining, the run fails instead of
                    // looping forever.
                    ZLog.w("Manual log synchronization made no progress, " + unsyncedCount
                            + " entries remain open");
                    return Result.failure();
                }

                // Refreshed so that the next batch's header and its stored sync time reflect that
                // batch.
                currentTime = System.currentTimeMillis();
                ZLog.i("Manual log synchronization: " + unsyncedCount + " entries remain, uploading next batch");
                remaining = unsyncedCount;
            }
        } catch (Exception e) {
            ZLog.e("Error during log synchronization: " + Log.getStackTraceString(e));
            return Result.failure();
        }
    }

    /**
     * Reads up to BATCH_SIZE unsynced entries with ids no higher than maxId, writes one line per
     * entry under a header, and refills processedLogIds with exactly the ids written. Periodic
     * runs pass Long.MAX_VALUE, which removes the id cap.
     */
    private String createLogContent(long lastSyncTime, long maxId) {
        // Both formats are created on each call; SimpleDateFormat is not thread-safe, so local
        // instances are never shared. They use the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        
        StringBuilder builder = new StringBuilder();
        // The header's length counts toward MAX_LOG_SIZE, because currentSize starts from
        // builder.length() below.
        builder.append(String.format(
                "Brabevia Log Upload (SQLite)\n" +
                "Device ID: %s\n" +
                "Device: %s %s\n" +
                "Android Version: %s\n" +
                "App Version: %s\n" +
                "User ID: %d\n" +
                "Time Range: %s to %s\n" +
                "------------------------------\n\n",
                deviceId,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                BuildConfig.VERSION_NAME,
                Session.userid,
                dateFormat.format(new Date(lastSyncTime)),
                dateFormat.format(new Date())
        ));
        
        // Hole unsynced Logs aus SQLite (begrenzt auf BATCH_SIZE)
        LogBuffer buffer = LogBuffer.getInstance(context);

        List<LogBuffer.LogEntry> unsyncedLogs = buffer.getUnsyncedEntries(BATCH_SIZE, maxId);
        
        ZLog.d("Found " + unsyncedLogs.size() + " unsynced log entries in database");
        ZLog.d("Last sync time: " + new Date(lastSyncTime).toString() + " (" + lastSyncTime + "ms)");
        ZLog.d("Current time: " + new Date().toString() + " (" + System.currentTimeMillis() + "ms)");

        // Log timestamp range for diagnostics
        if (!unsyncedLogs.isEmpty()) {
            long oldestTimestamp = Long.MAX_VALUE;
            long newestTimestamp = Long.MIN_VALUE;
            for (LogBuffer.LogEntry entry : unsyncedLogs) {
                oldestTimestamp = Math.min(oldestTimestamp, entry.timestamp);
                newestTimestamp = Math.max(newestTimestamp, entry.timestamp);
            }
            ZLog.d("Timestamp range - Oldest: " + new Date(oldestTimestamp).toString() +
                  ", Newest: " + new Date(newestTimestamp).toString() +
                  " (all " + unsyncedLogs.size() + " entries will be processed)");
        }
        
        // The size check counts UTF-16 characters from String.length(), not encoded bytes.
        int currentSize = builder.length();
        int logCount = 0;
        
        // Verarbeite jeden Log-Eintrag
        processedLogIds.clear();
        
        ZLog.i("Processing ALL " + unsyncedLogs.size() + " unsynced entries (no timestamp filtering)");

        int processedCount = 0;
        for (LogBuffer.LogEntry entry : unsyncedLogs) {
            processedCount++;

            // The level is right-aligned to width 5, for example "12:03:04.567  WARN Tag:
            // message".
            String logLine = String.format("%s %5s %s: %s",
                    timeFormat.format(new Date(entry.timestamp)),
                    entry.level,
                    entry.tag,
                    entry.message);

            // Größe beachten
            if (currentSize + logLine.length() + 2 > MAX_LOG_SIZE) {
                // The loop stops at the first line that would push the total past MAX_LOG_SIZE.
                // That entry and all later ones are not in processedLogIds, so they stay unsynced
                // for the next batch.
                builder.append("\n... Log truncated due to size limit ...\n");
                break;
            }
            
            // ID für Markierung merken
            processedLogIds.add(entry.id);
            
            builder.append(logLine).append("\n");
            currentSize += logLine.length() + 1;
            logCount++;
        }
        
        ZLog.i("Log processing completed. Total entries: " + unsyncedLogs.size() +
              ", Processed: " + processedCount +
              ", Included in file: " + logCount + ", Size: " + currentSize + " bytes");

        // Add useful information if no logs have been captured
        if (logCount == 0) {
            // Even with no entries the upload still goes out, carrying diagnostic text;
            // processedLogIds is empty, so nothing gets marked.
            ZLog.w("No logs captured from database. Adding diagnostic information.");

            StringBuilder diagnosticBuilder = new StringBuilder();
            diagnosticBuilder.append("No logs were captured from SQLite database.\n");
            diagnosticBuilder.append("This could indicate no logging activity since last sync or database issues.\n");
            diagnosticBuilder.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            diagnosticBuilder.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            diagnosticBuilder.append("App version: ").append(BuildConfig.VERSION_NAME).append("\n");
            diagnosticBuilder.append("Last sync time: ").append(new Date(lastSyncTime).toString()).append("\n");
            diagnosticBuilder.append("Current time: ").append(new Date().toString()).append("\n");

            // A non-empty list with no lines written happens when the first line alone exceeds the
            // size limit.
            if (!unsyncedLogs.isEmpty()) {
                diagnosticBuilder.append("\nDatabase contains ").append(unsyncedLogs.size()).append(" unsynced entries,\n");
                diagnosticBuilder.append("but none were written to file. This indicates a processing error.\n");
                diagnosticBuilder.append("Check the logs above for details about the processing failure.\n");
            } else {
                diagnosticBuilder.append("\nDatabase query returned no unsynced entries.\n");
                diagnosticBuilder.append("This could indicate all logs are already synced or database corruption.\n");
            }

            builder.append(diagnosticBuilder);
            logCount += 6;

            // Zusätzlich: Direkte Log-Quellen abfragen (Fallback)
            String directLogs = collectDirectLogs();
            if (directLogs != null && !directLogs.isEmpty()) {
                builder.append("\n--- Direct app logs ---\n");
                builder.append(directLogs);
                logCount += 10;
            }
        }
        
        ZLog.i("Created log content of length " + builder.length() + " with " + logCount + " log entries");
        return builder.toString();
    }

    /**
     * Collects device and app state information as a fallback
     */
    private String collectDirectLogs() {
        // Builds a plain-text snapshot of time, user id, build, memory and network state, used
        // only when a batch contained no log lines.
        StringBuilder builder = new StringBuilder();
        
        builder.append("System time: ").append(new Date().toString()).append("\n");
        builder.append("App state: User ID=").append(Session.userid);
        builder.append("\nApp version: ").append(BuildConfig.VERSION_NAME);
        builder.append("\nBuild type: ").append(BuildConfig.BUILD_TYPE);
        builder.append("\nAndroid version: ").append(Build.VERSION.RELEASE)
               .append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        builder.append("\nDevice: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        
        Runtime runtime = Runtime.getRuntime();
        // Integer division gives whole megabytes, for example 268,435,456 bytes becomes 256.
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long totalMemory = runtime.totalMemory() / (1024 * 1024);
        long freeMemory = runtime.freeMemory() / (1024 * 1024);
        builder.append("\nMemory - Max: ").append(maxMemory).append("MB")
               .append(", Total: ").append(totalMemory).append("MB")
               .append(", Free: ").append(freeMemory).append("MB\n");
        
        // Network state if available
        try {
            // Any exception here, including one from a null manager, is caught and written as an
            // error line, so the rest of the report is kept.
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            
            builder.append("Network connected: ").append(isConnected);
            
            if (isConnected && activeNetwork != null) {
                builder.append(" (").append(activeNetwork.getTypeName());
                if (activeNetwork.getSubtypeName() != null && !activeNetwork.getSubtypeName().isEmpty()) {
                    builder.append(", ").append(activeNetwork.getSubtypeName());
                }
                builder.append(")");
            }
            builder.append("\n");
        } catch (Exception e) {
            builder.append("Network state: Error getting information\n");
        }
        
        builder.append("This is a direct log entry from LogSyncWorker\n");
        
        return builder.toString();
    }

    /**
     * Uploads the generated log file to the server.
     *
     * @param logContent Content of the log file
     * @return true if upload was successful
     */
    private boolean uploadLogContent(String logContent) {
        // Sends one batch and blocks the worker thread for up to UPLOAD_WAIT_MS waiting for the
        // callback. It returns true only when the success callback found the state still WAITING.
        try {
            // The notification ids differ by outcome (uploading 1002, success 1003, failure 1004,
            // disabled 1001), so each outcome replaces only its own kind. The uploading one is
            // removed when the run ends.
            showNotification(context, "Brabevia Log Sync", "Uploading logs to server...", 1002, false);
            ZLog.i("Starting log upload process");
            
            // Komprimiert den Log-Inhalt
            String encodedLogContent = null;
            boolean isCompressed = false;
            
            try {
                ZLog.d("Compressing log content with GZIP");
                ByteArrayOutputStream baos = new ByteArrayOutputStream(logContent.length());
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                gzos.write(logContent.getBytes("UTF-8"));
                // close() writes the gzip trailer, so the buffer must be read only after this
                // call.
                gzos.close();
                
                // Base64-kodieren für JSON-Transport
                encodedLogContent = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                isCompressed = true;
                
                int originalSize = logContent.length();
                // compressedSize is the Base64 length, so the ratio compares characters; for
                // example, 100,000 characters encoded to 20,000 gives 5.0.
                int compressedSize = encodedLogContent.length();
                ZLog.i("Compressed log content - Original: " + originalSize + " bytes, " +
                      "Compressed: " + compressedSize + " bytes, Ratio: " + 
                      (float)originalSize/compressedSize);
            } catch (Exception e) {
                ZLog.e("GZIP compression failed: " + e.getMessage() + ". Using regular encoding.");
                // If compression fails the raw text is still sent, Base64-encoded, and the request
                // marks it as uncompressed.
                encodedLogContent = Base64.encodeToString(logContent.getBytes(), Base64.NO_WRAP);
                isCompressed = false;
            }
            
            // Create upload request
            LogUploadRequest request = new LogUploadRequest(deviceId, encodedLogContent, isCompressed);
            
            // Start the upload and give up if the server does not answer in
            // time. A success that arrives after the run gave up still marks
            // its own batch as synced.
            CountDownLatch latch = new CountDownLatch(1);
            // Shared by the callback thread and this thread. Each side changes it only from
            // WAITING via compareAndSet, so exactly one outcome wins.
            AtomicInteger uploadState = new AtomicInteger(UPLOAD_WAITING);
            // The copy is taken before the request starts, so a late callback still marks this
            // batch even after processedLogIds has been refilled for the next one.
            final List<Long> uploadedIds = new ArrayList<>(processedLogIds);

            ((BrabeviaApplication) BrabeviaApplication.getContext()).getDownloaderFactory()
                    .getAsyncDownloader(new IDownloaderCallback<LogUploadResponse>() {
                @Override
                public void onDownloadSuccess(LogUploadResponse result) {
                    // Decide first whether the run already gave up on this upload
                    boolean arrivedTooLate = !uploadState.compareAndSet(UPLOAD_WAITING, UPLOAD_SUCCEEDED);
                    try {
                        ZLog.i("Log upload successful");
                        if (arrivedTooLate) {
                            // The run gave up on this batch, so it is marked here
                            markAsSynced(uploadedIds);
                        }
                        showNotification(context, "Brabevia Log Sync", "Log upload completed successfully", 1003, true);
                    } finally {
                        // countDown runs in finally so the waiting loop wakes up even if the
                        // notification code throws.
                        latch.countDown();
                    }
                }

                @Override
                public void onDownloadError(LogUploadResponse errorResult) {
                    // The compareAndSet has no effect if the run already gave up; the error is
                    // still logged and shown.
                    uploadState.compareAndSet(UPLOAD_WAITING, UPLOAD_FAILED);
                    try {
                        ZLog.e("Log upload failed: " + (errorResult != null ? errorResult.getErrorMessage() : "Unknown error"));
                        showNotification(context, "Brabevia Log Sync", "Log upload failed: " + (errorResult != null ? errorResult.getErrorMessage() : "Unknown error"), 1004, true);

                        // If the requested service endpoint is not available on the server or the operation is not supported, disable automatic uploads.
                        if (errorResult != null && errorResult.getError() != null) {
                            int errorCode = errorResult.getError().getCode();
                            // For example, code 404 calls disableLogSyncAndNotifyUser, which
                            // cancels the periodic job and sets the server-error flag; any other
                            // code leaves sync enabled.
                            if (errorCode == 404 || errorCode == 501 || errorCode == 400 ) { // 404 Not Found, 501 Not Implemented, 400 Bad Request
                                disableLogSyncAndNotifyUser(context);
                            }
                            // With a temporary error, logs remain buffered and are uploaded again on the next run
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            }, LogUploadResponse.class).download(request);

            // Waiting in 100 ms steps lets a WorkManager stop request end the wait early instead
            // of only at the 45-second deadline.
            long deadline = System.currentTimeMillis() + UPLOAD_WAIT_MS;
            try {
                while (!latch.await(100, TimeUnit.MILLISECONDS)) {
                    boolean stopped = isStopped();
                    boolean abort = stopped || System.currentTimeMillis() > deadline;
                    if (!abort) {
                        continue;
                    }

                    // This succeeds only if no callback has set the state yet; any success
                    // callback arriving later then marks its ids itself.
                    if (uploadState.compareAndSet(UPLOAD_WAITING, UPLOAD_ABANDONED)) {
                        if (stopped) {
                            ZLog.w("Log upload aborted, worker was stopped");
                        } else {
                            ZLog.e("Log upload timed out after " + (UPLOAD_WAIT_MS / 1000) + " seconds");
                        }
                        return false;
                    }

                    // The callback already took over; wait for it to finish
                    latch.await();
                    // Reached when a callback won the race. The unbounded await waits for its
                    // finally block, so the state read below is final.
                    break;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the interruption stays visible to the caller.
                Thread.currentThread().interrupt();
                // If a callback already set the state, execution falls through and the result
                // comes from that state.
                if (uploadState.compareAndSet(UPLOAD_WAITING, UPLOAD_ABANDONED)) {
                    ZLog.w("Log upload aborted, worker was interrupted");
                    return false;
                }
            }

            // FAILED, or a state left WAITING after an interrupted wait that lost no race, both
            // end here as false.
            if (uploadState.get() != UPLOAD_SUCCEEDED) {
                return false;
            }

            // Nach erfolgreichem Upload: Markiere alle hochgeladenen Logs in SQLite
            markAsSynced(uploadedIds);
            return true;

        } catch (Exception e) {
            ZLog.e("Error uploading log file: " + e.getMessage());
            return false;
        } finally {
            NotificationManagerCompat.from(context).cancel(1002);
        }
    }

    /**
     * Marks the given log entries as synced in the local buffer.
     *
     * @param ids IDs of the uploaded log entries
     */
    private void markAsSynced(List<Long> ids) {
        // Batches with no entries, such as diagnostic-only uploads, skip the database call.
        if (ids.isEmpty()) {
            return;
        }

        LogBuffer.getInstance(context).markAsSynced(ids);
        ZLog.i("Marked " + ids.size() + " log entries as synced");
    }

    private void showToast(String message) {
        // doWork runs on a background thread, and a Toast needs a Looper, so the toast is posted
        // to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a notification on the sync notification channel.
     */
    private void showNotification(Context context, String title, String content, int notificationID, boolean autoCancel) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager == null) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, BrabeviaApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(autoCancel);

        // Reusing an id replaces that notification. With autoCancel false, as for the "uploading"
        // entry, tapping it does not remove it.
        mNotificationManager.notify(notificationID, notificationBuilder.build());

    }

    /**
     * Disables log synchronization and notifies the user
     * by updating a notification
     *
     * @param context Application context
     */
    private void disableLogSyncAndNotifyUser(Context context) {
        // Disable sync with flag for server error
        LogSyncHelper.disableLogSync(context, true);

        // Show error notification
        showNotification(context, "Brabevia Log Sync",
            "Log synchronization has been disabled as the server doesn't support this feature.", 1001, true);

        // Sync is now off with the server-error flag set, so later enable or manual requests are
        // refused until disableLogSync(context, false) runs.
        ZLog.w("Log synchronization disabled - server does not support the feature");
    }
}
