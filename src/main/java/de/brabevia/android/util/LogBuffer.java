/*
 * Buffers application log lines in memory and writes them in batches to the AppLog table of a
 * SQLite database on a dedicated background HandlerThread, so callers of addLogEntry never touch
 * the database. New rows carry synced=0. A sync client snapshots getMaxUnsyncedId, reads rows with
 * getUnsyncedEntries, and after upload flips them with markAsSynced. A cleanup pass runs once at
 * construction and then every 24 hours, with throttled extra runs on request: it deletes rows
 * older than seven local calendar days, measured from the newest stored timestamp, and then trims
 * the oldest rows while the used database size exceeds 50 MB. Only the pending queue is guarded by
 * a lock; the shutdown flag stops new posts and rescheduling.
 */
package de.brabevia.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import de.brabevia.android.database.LogDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe log buffer using SQLiteDatabase with in-memory batching.
 *
 * Design notes:
 *  - One long-lived instance per process; use {@link #getInstance(Context)} at call sites.
 *  - Writes are buffered in memory and persisted off the caller thread (batch size or timeout).
 *  - New entries are stored with {@code synced=0} and marked {@code synced=1} after upload; cleanup
 *    deletes BOTH unsynced AND synced entries older than a cutoff, then enforces a size limit on the database.
 *
 * Retention policy (calendar days, local time):
 *  - Entries of the "last 7 calendar days" are kept, based on the newest timestamp in AppLog
 *    (ignoring timestamps more than one day in the future). The cutoff is local midnight
 *    six days before the day of that newest timestamp.
 *  - If the size limit is exceeded, the oldest log rows are dropped in batches (limited number of
 *    rounds); a single info line summarizing the deletions is written and updated.
 *
 * Threading:
 *  - A periodic cleanup runs once per day on the background thread. Cleanup requests via
 *    {@link #requestCleanupAsync()} are throttled and posted at the front of the background queue.
 *
 * Concurrency:
 *  - The in-memory queue ({@link #pendingEntries}) is guarded by {@link #pendingLock}. Database
 *    writes occur on the background thread to keep the caller thread non-blocking.
 */
public class LogBuffer {
    /**
     * Also written into the tag column of the cleanup summary rows that this class inserts into
     * AppLog.
     */
    private static final String TAG = "LogBuffer";

    // Maximum length of log messages to prevent excessive memory usage
    public static final int MAX_MESSAGE_LENGTH = 4000; // Large enough for long error messages

    /**
     * Created lazily under the class lock in getInstance and never reset, not even by shutdown.
     */
    private static LogBuffer instance;

    /**
     * Holds the application context, never the caller's context, so the process-wide singleton
     * does not keep a shorter-lived component alive.
     */
    private final Context context;
    private final LogDatabase logDatabase;

    /**
     * Delay between periodic cleanups, and the slack allowed for future-dated timestamps when the
     * newest log time is chosen.
     */
    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000L;
    /** Throttle cleanup requests so that frequent sync calls do not hammer the database. */
    private static final long CLEANUP_THROTTLE_MS = 60 * 60 * 1000L; // 1 hour
    /**
     * Measured on the elapsedRealtime clock, which keeps counting through sleep and is unaffected
     * by wall-clock changes. It is volatile because caller threads read it in requestCleanupAsync
     * while the background thread writes it in cleanupOldEntries.
     */
    private volatile long lastCleanupTime = 0L;

    // --- Size management (database file size in bytes) ---
    /** Required minimal free space for VACUUM optimization. */
    private static final long VACUUM_MIN_FREE_BYTES = 5 * 1024L * 1024L; // 5 MB
    /**
     * Both vacuum thresholds must hold. With 4 KiB pages and 4000 pages in total, more than 1000
     * free pages are needed by ratio and more than 1280 by bytes.
     */
    private static final double VACUUM_MIN_FREE_RATIO = 0.25; // >25% free pages
    /** Maximum hard limit for the (main) SQLite DB size */
    private static final long MAX_DB_SIZE_BYTES = 50L * 1024L * 1024L; // 50 MB
    /**
     * Caps the work of one cleanup, so a single pass deletes at most ten batches even if the
     * database stays above the limit.
     */
    private static final int SIZE_LIMIT_MAX_STEPS = 10; // Max. cleanup rounds per enforceSizeLimit run
    /**
     * Lower bound on a size-trim batch. Above 10000 rows the batch becomes a tenth of the rows
     * instead.
     */
    private static final long SIZE_LIMIT_MIN_DELETE = 1000L; // Base batch size for fallback deletions
    /**
     * Counted in local calendar days including the day of the newest entry, so the cutoff lands
     * six midnights back.
     */
    private static final int RETENTION_DAYS = 7;

    /**
     * Runs every flush and cleanup one after another on a single looper. Database writes from the
     * buffer therefore do not overlap, except for forceFlush and shutdown, which run on the
     * caller's thread.
     */
    private final HandlerThread backgroundThread;
    private final Handler backgroundHandler;

    /** Flag to prevent delayed tasks from executing after shutdown. */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    /** Periodic cleanup task executed on background thread. */
    private final Runnable periodicCleanup = new Runnable() {
        // Posted once by scheduleCleanup and then re-posted by itself, so only one instance of
        // this task is ever in the queue.
        @Override
        public void run() {
            // Run cleanup
            cleanupOldEntries();
            // Reschedule if not shutting down
            if (!isShuttingDown.get()) {
                // Once shutdown has set the flag, the chain ends after the current run.
                backgroundHandler.postDelayed(this, ONE_DAY_MS);
            }
        }
    };

    /**
     * Data class representing a log entry when reading from the database.
     * Contains both the log data and its database ID for synchronization tracking.
     */
    public static class LogEntry {
        /** Database ID of this entry (primary key) */
        public long id;
        /** Timestamp in milliseconds since epoch */
        public final long timestamp;
        /** Log level */
        public final String level;
        /** Component tag */
        public final String tag;
        /** Log message */
        public final String message;

        /**
         * Leaves id at 0. Only rows read back by getUnsyncedEntries get their real database id
         * assigned afterwards.
         */
        public LogEntry(long timestamp, String level, String tag, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    /** In-memory queue of pending entries to batch-write. Guarded by {@link #pendingLock}. */
    private final List<LogEntry> pendingEntries = new ArrayList<>();
    /**
     * Both the list and the scheduling decisions in addLogEntry are made under this lock, so the
     * size checks see a consistent count.
     */
    private final Object pendingLock = new Object();
    /**
     * Together these cap the latency of an entry: it is written either when 50 are pending or
     * about 250 ms after the first of a batch arrived, whichever comes first.
     */
    private static final int BATCH_SIZE = 50; // flush when 50 entries are pending
    private static final int BATCH_TIMEOUT_MS = 250; // or flush after 250ms

    /**
     * A single shared instance, so removeCallbacks can cancel a pending timed flush before an
     * immediate one is posted.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Catches more than the SQLiteException handled inside the flush, so no exception from
            // the database layer reaches the looper and ends the background thread.
            try {
                flushPendingEntries();
            } catch (Exception e) {
                // Log flush failures to system log to avoid silent data loss
                android.util.Log.e(TAG, "Failed to flush log entries: " + e.getMessage());
                android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Starts the thread and posts the first cleanup before getInstance returns, so the database is
     * already opened and pruned on the background thread soon after first use.
     */
    private LogBuffer(Context context) {
        this.context = context.getApplicationContext();
        // Use persistent log database (AppLog table) for client→server sync
        logDatabase = LogDatabase.getInstance(this.context);
        // Create background thread for database operations
        backgroundThread = new HandlerThread("LogBuffer-Thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Schedule periodic cleanup (every 24 hours)
        scheduleCleanup();
    }

    /**
     * Gets the singleton instance of LogBuffer.
     * First call must pass a Context to initialize the buffer. Subsequent calls return the
     * same instance and ignore the parameter.
     *
     * @param context Application context used to open the database
     * @return Thread-safe singleton instance bound to the application context
     */
    public static synchronized LogBuffer getInstance(Context context) {
        // The Context of later calls is ignored. Only the first caller's application context is
        // ever bound.
        if (instance == null) {
            instance = new LogBuffer(context);
        }
        return instance;
    }

    /**
     * Adds a log entry to the buffer and persists it asynchronously.
     *
     * @param level Log level
     * @param tag Component tag
     * @param message Log message text (truncated if exceeding MAX_MESSAGE_LENGTH)
     */
    public void addLogEntry(String level, String tag, String message) {
        // Don't accept new entries during shutdown
        if (isShuttingDown.get()) {
            // Entries logged after shutdown are dropped silently, not queued, because no flush
            // would run for them anymore.
            return;
        }

        // Check and truncate message if too long (prevents excessive memory usage)
        String finalMessage = message;
        // A null message passes through here and is stored later as an empty string. For a
        // 5000-character message the result is the first 3997 characters plus three dots, exactly
        // 4000 characters.
        if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            finalMessage = message.substring(0, MAX_MESSAGE_LENGTH - 3) + "...";
        }

        // Queue for storage in the SQLite database for sync
        LogEntry entry = new LogEntry(System.currentTimeMillis(), level, tag, finalMessage);
        // The timestamp is taken before the lock, so under contention the queue order can differ
        // slightly from the timestamp order. Rows still get ids in queue order.
        synchronized (pendingLock) {
            pendingEntries.add(entry);
            // Example: the 1st entry schedules a flush 250 ms later, entries 2 to 49 schedule
            // nothing, and the 50th cancels the timer and posts at once. After a flush clears the
            // list, the next entry is the 1st again.
            if (pendingEntries.size() >= BATCH_SIZE) {
                // schedule immediate flush (keep ordering; remove any previous scheduled flush)
                backgroundHandler.removeCallbacks(flushRunnable);
                backgroundHandler.post(flushRunnable);
            } else if (pendingEntries.size() == 1) {
                // only schedule a timed flush when first entry arrives
                backgroundHandler.postDelayed(flushRunnable, BATCH_TIMEOUT_MS);
            }
        }
    }

    /**
     * Atomically flush all pending entries to the database in a single transaction.
     * Uses a prepared SQLiteStatement for faster repeated inserts.
     */
    private void flushPendingEntries() {
        // Swapping the list out under the lock and writing outside it keeps addLogEntry from
        // waiting on disk I/O. Each entry goes to exactly one flush, even if forceFlush runs at
        // the same time as the background flush.
        List<LogEntry> toWrite;
        synchronized (pendingLock) {
            if (pendingEntries.isEmpty()) return;
            // snapshot
            toWrite = new ArrayList<>(pendingEntries);
            // From here on the entries live only in toWrite. If the write fails, they are logged
            // as an error and not put back into the queue.
            pendingEntries.clear();
        }

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            // Opening the database can itself throw SQLiteException, which is caught below before
            // db is assigned, so endTransaction is skipped for it.
            db = logDatabase.getWritableDatabase();
            db.beginTransaction();
            stmt = db.compileStatement(
                "INSERT INTO AppLog (timestamp, level, tag, message, synced) VALUES (?,?,?,?,0)"
            );
            // One transaction for the whole batch: 50 inserts cost a single commit, and a failure
            // part-way rolls back every row of the batch.
            for (LogEntry e : toWrite) {
                stmt.clearBindings();
                stmt.bindLong(1, e.timestamp);
                stmt.bindString(2, e.level);
                stmt.bindString(3, e.tag);
                // bindString needs a non-null value, hence the empty string. level and tag get no
                // such guard and must be non-null.
                stmt.bindString(4, e.message != null ? e.message : "");
                stmt.executeInsert();
            }
            // Without this flag, endTransaction in the finally block rolls the batch back instead
            // of committing it.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Output to LogCat to report DB errors
            android.util.Log.e(TAG, "Failed to write log entries to database: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        } finally {
            if (db != null) {
                // Ends the transaction before closing the statement, and does so whether the
                // inserts succeeded or not.
                db.endTransaction();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Force an immediate synchronous flush of pending entries.
     * Useful for tests or debugging where you need guaranteed persistence before checking results.
     */
    public void forceFlush() {
        flushPendingEntries();
    }

    /**
     * Request a non-blocking flush of pending in-memory log entries to the database.
     *
     * <p>This posts the flush work to the internal background handler and returns immediately.
     * Use this when you don't want to block UI or latency-sensitive threads but need logs persisted
     * soon.</p>
     */
    public void requestFlushAsync() {
        if (isShuttingDown.get()) {
            return;
        }

        backgroundHandler.removeCallbacks(flushRunnable);
        backgroundHandler.post(flushRunnable);
    }

    /**
     * Gets all unsynced log entries (synced=0) for server synchronization.
     * Returns entries with their database IDs for incremental sync tracking.
     *
     * @param maxEntries Maximum number of entries to retrieve
     * @return List of unsynced log entries with IDs
     */
    public List<LogEntry> getUnsyncedEntries(int maxEntries) {
        // Long.MAX_VALUE acts as a sentinel for no id bound, which the overload detects to drop
        // the id condition.
        return getUnsyncedEntries(maxEntries, Long.MAX_VALUE);
    }

    /**
     * Reads unsynced entries up to a specific maximum ID for snapshot-based syncing.
     * This enables a consistent batch upload while new logs continue to be appended.
     *
     * @param maxEntries Maximum number of entries to read
     * @param maxId      Upper bound (inclusive) for the entry ID to include
     * @return List of unsynced entries with IDs <= maxId
     * @throws SQLiteException if reading the entries fails (the error is logged first)
     */
    public List<LogEntry> getUnsyncedEntries(int maxEntries, long maxId) {
        List<LogEntry> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = logDatabase.getReadableDatabase();

            String[] columns = {"id", "timestamp", "level", "tag", "message"};
            String selection = "synced = 0";
            // maxId is concatenated as a number, not bound as an argument, which is harmless for a
            // long value.
            if (maxId != Long.MAX_VALUE) {
                selection += " AND id <= " + maxId;
            }
            String limit = String.valueOf(maxEntries);

            // Ordered by ascending id, so repeated reads return the oldest unsynced rows first.
            // The limit string is passed straight through, so a zero limit yields no rows.
            cursor = db.query("AppLog", columns, selection, null, null, null, "id", limit);

            // Debug log the query details
            String columnList = columns[0];
            for (int i = 1; i < columns.length; i++) {
                columnList += "," + columns[i];
            }
            android.util.Log.d(TAG, "Query executed: SELECT " + columnList +
                  " FROM AppLog WHERE " + selection + " ORDER BY id LIMIT " + limit);
            android.util.Log.d(TAG, "Cursor returned " + cursor.getCount() + " rows");

            // Column indexes below follow the order of the columns array: id, timestamp, level,
            // tag, message.
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    long id = cursor.getLong(0);
                    long timestamp = cursor.getLong(1);
                    String level = cursor.getString(2);
                    String tag = cursor.getString(3);
                    String message = cursor.getString(4);

                    LogEntry entry = new LogEntry(timestamp, level, tag, message);
                    entry.id = id;
                    entries.add(entry);

                    // Log first few entries for debugging
                    if (++count <= 3) {
                        android.util.Log.d(TAG, "Entry " + count + ": ID=" + id + ", Time=" +
                            new java.util.Date(timestamp).toString() + ", Level=" + level + ", Tag=" + tag);
                    }
                } while (cursor.moveToNext());

                // Log summary if more entries exist
                if (cursor.getCount() > 3) {
                    android.util.Log.d(TAG, "... and " + (cursor.getCount() - 3) + " more entries");
                }
            } else {
                android.util.Log.d(TAG, "No unsynced entries found in database");
            }
        } catch (SQLiteException e) {
            // Output to LogCat to report DB errors
            android.util.Log.e(TAG, "Failed to read unsynced entries: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
            // Rethrown after logging, so the sync caller sees the read failure instead of an empty
            // list that looks like nothing to upload.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entries;
    }

    /**
     * Returns the current maximum ID of unsynced entries. Useful to create a consistent upper bound
     * (snapshot) before reading entries for a background sync batch.
     */
    public long getMaxUnsyncedId() {
        // Called before getUnsyncedEntries, the returned id fixes a snapshot: rows flushed
        // afterwards get higher ids and stay out of the batch being uploaded.
        SQLiteDatabase db = logDatabase.getReadableDatabase();
        // IFNULL turns the NULL of an empty result into -1, so callers get -1 when no unsynced
        // rows exist.
        String sql = "SELECT IFNULL(MAX(id), -1) FROM AppLog WHERE synced = 0";
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    /**
     * Returns the number of unsynced entries with ID <= given rowid.
     */
    public long countUnsyncedEntries(long maxId) {
        SQLiteDatabase db = logDatabase.getReadableDatabase();
        // Counts the same rows a bounded getUnsyncedEntries call would return if no limit applied,
        // useful to tell how many batches remain.
        String where = "synced = 0 AND id <= " + maxId;
        return DatabaseUtils.queryNumEntries(db, "AppLog", where);
    }

    /**
     * Diagnostic method to check database state.
     * Logs the total number of entries and the time range for debugging.
     */
    public void diagnoseDatabase() {
        try {
            SQLiteDatabase db = logDatabase.getReadableDatabase();

            // Get total count
            long totalCount = DatabaseUtils.queryNumEntries(db, "AppLog");
            android.util.Log.d(TAG, "Database diagnostic - Total entries: " + totalCount);

            // Get synced vs unsynced counts
            long syncedCount = DatabaseUtils.queryNumEntries(db, "AppLog", "synced = 1");
            long unsyncedCount = DatabaseUtils.queryNumEntries(db, "AppLog", "synced = 0");
            android.util.Log.d(TAG, "Database diagnostic - Synced: " + syncedCount + ", Unsynced: " + unsyncedCount);

            // Get timestamps of oldest and newest entries
            Cursor cursor = db.query("AppLog",
                new String[]{"MIN(timestamp)", "MAX(timestamp)"},
                null, null, null, null, null);

            // The aggregate query always returns one row. On an empty table both values are NULL.
            if (cursor.moveToFirst()) {
                long minTime = cursor.getLong(0);
                long maxTime = cursor.getLong(1);
                android.util.Log.d(TAG, "Database diagnostic - Time range: " +
                    new java.util.Date(minTime).toString() + " to " +
                    new java.util.Date(maxTime).toString());
            }
            cursor.close();

        } catch (Exception e) {
            android.util.Log.e(TAG, "Database diagnostic failed: " + e.getMessage());
        }
    }

    /**
     * Marks log entries as synced in the database after successful server upload.
     * Prevents re-uploading of already synced logs.
     *
     * @param entryIds List of database entry IDs to mark as synced
     */
    public void markAsSynced(List<Long> entryIds) {
        // An empty list returns before the database is opened. Nothing is logged or verified in
        // that case.
        if (entryIds.isEmpty()) return;

        try {
            SQLiteDatabase db = logDatabase.getWritableDatabase();

            // Update in chunks to avoid SQL statement size limits
            final int chunkSize = 500;
            // Example: 1200 ids are updated in three statements, covering positions 0 to 499, 500
            // to 999 and 1000 to 1199.
            for (int i = 0; i < entryIds.size(); i += chunkSize) {
                // subList is a view of the caller's list. It is read only while the clause is
                // built.
                List<Long> chunk = entryIds.subList(i, Math.min(i + chunkSize, entryIds.size()));

                StringBuilder whereClause = new StringBuilder();
                whereClause.append("id").append(" IN (");
                for (int j = 0; j < chunk.size(); j++) {
                    if (j > 0) whereClause.append(",");
                    whereClause.append(chunk.get(j));
                }
                whereClause.append(")");

                ContentValues values = new ContentValues();
                values.put("synced", 1);

                // Each chunk is a separate statement with no surrounding transaction, so a failure
                // in a later chunk leaves earlier chunks marked as synced.
                db.update("AppLog", values, whereClause.toString(), null);
            }
            // Output to LogCat for monitoring
            android.util.Log.d(TAG, "Marked " + entryIds.size() + " entries as synced");

            // Verify the synced entries were actually marked
            try {
                // Only up to the first five ids are checked again, and the outcome is merely
                // logged, never returned or acted on.
                String verifyQuery = "id IN (";
                for (int i = 0; i < Math.min(entryIds.size(), 5); i++) { // Check first 5 entries
                    if (i > 0) verifyQuery += ",";
                    verifyQuery += String.valueOf(entryIds.get(i));
                }
                verifyQuery += ") AND synced = 1";

                Cursor cursor = db.query("AppLog", new String[]{"id"}, verifyQuery, null, null, null, null);
                int verifiedCount = cursor.getCount();
                android.util.Log.d(TAG, "Verification: " + verifiedCount + " of " +
                      Math.min(entryIds.size(), 5) + " checked entries are marked as synced");
                cursor.close();
            } catch (Exception e) {
                android.util.Log.w(TAG, "Failed to verify sync status: " + e.getMessage());
            }
        } catch (SQLiteException e) {
            // Output to LogCat to report DB errors
            android.util.Log.e(TAG, "Failed to mark entries as synced: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Schedules periodic cleanup task to run once per day.
     * Uses Handler with postDelayed for scheduling.
     * Runs cleanup off the UI thread.
     */
    private void scheduleCleanup() {
        // Run cleanup immediately on initialization, then schedule periodically
        lastCleanupTime = SystemClock.elapsedRealtime();
        // The immediate run is queued before any flush can be posted, so the first cleanup happens
        // before the first batch of this process is written.
        backgroundHandler.post(periodicCleanup);
    }

    /**
     * Requests a cleanup asynchronously to avoid heavy work on request threads.
     * Throttled to avoid running too frequently.
     * Executed at the front of the queue for higher priority.
     */
    public void requestCleanupAsync() {
        // Don't accept new cleanup requests during shutdown
        if (isShuttingDown.get()) {
            return;
        }

        // The constructor stamps lastCleanupTime, so requests in the first hour after creation are
        // dropped, and so are requests within an hour of any periodic run.
        long now = SystemClock.elapsedRealtime();
        // Check and update are not atomic. Two threads passing at the same moment can both post a
        // cleanup, which then run one after another.
        if (lastCleanupTime == 0 || (now - lastCleanupTime) >= CLEANUP_THROTTLE_MS) {
            lastCleanupTime = now;
            // Post cleanup to run with higher priority (at front of queue)
            backgroundHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    cleanupOldEntries();
                }
            });
        }
    }

    /**
     * Removes log entries according to the daily/size-based retention policy.
     * Removes both unsynced AND synced entries older than the retention window.
     * Runs on whichever thread invokes it (typically the background thread).
     *
     * <p>The method also inserts a small info summary entry when unsynced entries are deleted (see
     * {@link #buildCleanupInfoMessage(int, long, long, long)}).</p>
     */
    private void cleanupOldEntries() {
        // Stamped by every run, including the periodic one, so a daily run also resets the
        // one-hour throttle of requestCleanupAsync.
        lastCleanupTime = SystemClock.elapsedRealtime();
        try {
            // The cutoff comes from the newest stored row, bounded to one day past now, not from
            // the current time. A device that logged nothing for weeks therefore keeps its last
            // seven days of logs, and one far-future timestamp cannot push the cutoff forward.
            SQLiteDatabase db = logDatabase.getWritableDatabase();
            // Cutoffs are based on the latest log time (not "now"); timestamps more than a day in the future are ignored.
            Cursor c = db.rawQuery("SELECT MAX(timestamp) FROM AppLog WHERE timestamp <= " + (System.currentTimeMillis() + ONE_DAY_MS), null);
            // Returns early on an empty table, before any transaction is opened, so the size check
            // and VACUUM are skipped too.
            long maxTimestamp;
            try {
                if (!c.moveToFirst() || c.isNull(0)) {
                    return;
                }
                maxTimestamp = c.getLong(0);
            } finally {
                c.close();
            }

            // The same cutoff applies to synced and unsynced rows, so both kinds have the same
            // lifetime.
            long unsyncedCutoff = calculateCutoff(maxTimestamp);
            // Deletions, the summary row and the size trimming commit together. Any exception
            // rolls them all back and is logged by the outer catch.
            db.beginTransaction();
            int unsyncedDeleted;
            int syncedDeleted;
            try {
                // Step 1: Delete unsynced entries older than retention period
                unsyncedDeleted = db.delete("AppLog", "synced = 0 AND timestamp < " + unsyncedCutoff, null);
                // Step 2: Delete ALL synced entries older than retention period (uses same cutoff)
                syncedDeleted = db.delete("AppLog", "synced = 1 AND timestamp < " + unsyncedCutoff, null);

                // Step 3: Size-based retention
                // Keep an informational summary of the time-based cleanup (if unsynced entries were deleted) so we can
                // still explain why old entries disappeared.
                long cleanupInfoId = -1;
                // Passes -1 both as the id, so a new summary row is inserted, and as the id bound,
                // so the message has no size-limit sentence. When nothing unsynced was deleted, no
                // row is written and -1 is kept.
                cleanupInfoId = writeCleanupInfo(db, cleanupInfoId, unsyncedDeleted, maxTimestamp, unsyncedCutoff, -1);

                // While the configured maximum is exceeded: Delete oldest 1/10 of total (at least 1000) from unsynced/synced
                enforceSizeLimit(db, cleanupInfoId, unsyncedDeleted, maxTimestamp, unsyncedCutoff);

                // VACUUM runs only after endTransaction, because SQLite refuses to vacuum inside
                // an open transaction.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Log cleanup results if anything was deleted
            if (unsyncedDeleted > 0 || syncedDeleted > 0) {
                android.util.Log.i(TAG, "Cleaned up " + syncedDeleted + " synced and " + unsyncedDeleted + " unsynced log entries before " + new java.util.Date(unsyncedCutoff));
            }
            // Optimize database if it became significantly smaller due to cleanup
            vacuumIfWorthwhile(db);
        } catch (Exception e) {
            // Output to LogCat to report errors
            android.util.Log.e(TAG, "Failed to cleanup old entries: " + e.getMessage());
            android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Example: for a newest entry on a Wednesday at 15:30 local time, the result is 00:00 on the
     * Thursday before. That keeps Thursday through Wednesday, seven calendar days. Calendar
     * arithmetic keeps this at midnight across daylight-saving changes.
     */
    private static long calculateCutoff(long maxTimestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(maxTimestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -(RETENTION_DAYS - 1));
        return cal.getTimeInMillis();
    }


    /**
     * Keeps at most one summary row per cleanup: the first call with a non-zero count inserts it
     * and returns its new row id, and later calls overwrite that row in place. A zero count writes
     * nothing and returns the id it was given unchanged.
     */
    private long writeCleanupInfo(SQLiteDatabase db,
                                  long cleanupInfoId,
                                  int deletedEntriesCount,
                                  long maxTimestamp,
                                  long cutoff,
                                  long deletedBeforeIdQueryResult) {
        if (deletedEntriesCount == 0) {
            return cleanupInfoId;
        }
        ContentValues v = new ContentValues();
        v.put("timestamp", System.currentTimeMillis());
        v.put("level", "I");
        v.put("tag", TAG);
        v.put("message", buildCleanupInfoMessage(deletedEntriesCount, maxTimestamp, cutoff, deletedBeforeIdQueryResult));
        v.put("synced", 0);
        // A negative id means no summary row exists yet in this pass.
        if (cleanupInfoId < 0) {
            return db.insertOrThrow("AppLog", null, v);
        } else {
            // The update also refreshes the timestamp and resets synced to 0, so a rewritten
            // summary is uploaded again.
            db.update("AppLog", v, "id = ?", new String[]{String.valueOf(cleanupInfoId)});
            return cleanupInfoId;
        }
    }

    /**
     * Formatters are created per call because SimpleDateFormat is not thread-safe, and the
     * Locale.US pattern keeps the digits stable. Dates are shown in the device's default time
     * zone.
     */
    private static String buildCleanupInfoMessage(int deletedUnsyncedCount,
                                                  long maxTimestamp,
                                                  long unsyncedCutoff,
                                                  long deletedBeforeIdQueryResult) {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        java.text.SimpleDateFormat dfmt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        String cutoffStr = fmt.format(new java.util.Date(unsyncedCutoff));
        String latestStr = dfmt.format(new java.util.Date(maxTimestamp));
        String msg = "Log cleanup: deleted " + deletedUnsyncedCount + " unsynced entries. " +
                "All entries before " + cutoffStr + " were deleted (" + RETENTION_DAYS + " calendar days up to " + latestStr + ").";
        // A negative value, as passed in by the time-based step, omits the size-limit sentence.
        if (deletedBeforeIdQueryResult >= 0) {
            msg += " To limit the log database to 50 MB, all entries through id " + deletedBeforeIdQueryResult + " were also deleted.";
        }
        return msg;
    }

    /**
     * Trims whole rows, oldest ids first, and ignores the synced flag, so unsynced logs are
     * deleted as well once the limit is exceeded. deletedUnsyncedCount starts from the time-based
     * count so that the summary reports the total.
     */
    private void enforceSizeLimit(SQLiteDatabase db, long cleanupInfoId, int deletedUnsyncedCount, long maxTimestamp, long unsyncedCutoff) {
        int steps = 0;
        // After ten rounds the loop stops even if the database is still too large. The next
        // cleanup continues from there.
        while (steps < SIZE_LIMIT_MAX_STEPS) {
            long pageSize = DatabaseUtils.longForQuery(db, "PRAGMA page_size", null);
            long pageCount = DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
            long freeCount = DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null);
            // Measures live pages only. Pages freed by earlier deletes sit in the freelist and do
            // not count. Example: 14000 pages of 4096 bytes with 1000 free gives 53,248,000 bytes,
            // above the 52,428,800-byte limit.
            long usedBytes = (pageCount - freeCount) * pageSize;

            // This check runs again at the start of every round, so the loop ends as soon as the
            // deletes bring live data under the limit.
            if (usedBytes <= MAX_DB_SIZE_BYTES) break;

            // Total rows minus cleanup info line (if present)
            String baseWhere = "id != " + cleanupInfoId;
            // With cleanupInfoId at -1 this condition matches every row. Once a summary row
            // exists, that row is never counted or deleted by the trim.
            long totalRows = DatabaseUtils.queryNumEntries(db, "AppLog", baseWhere, null);
            if (totalRows == 0) break;

            // Example: 25000 rows give a batch of max(1000, 2500) = 2500. With 600 rows the batch
            // is 1000, then capped to 600, so every row is removed.
            long batch = Math.max(SIZE_LIMIT_MIN_DELETE, totalRows / SIZE_LIMIT_MAX_STEPS);
            if (batch > totalRows) batch = totalRows;

            // Determine ID cutoff from which we delete (oldest now first)
            String idCutoffSql = "SELECT id FROM AppLog WHERE " + baseWhere + " ORDER BY id LIMIT 1 OFFSET " + (batch - 1);
            // OFFSET batch-1 selects the id of the batch-th oldest row, so deleting ids up to and
            // including it removes exactly batch rows, skipping the summary row.
            long idCutoff = DatabaseUtils.longForQuery(db, idCutoffSql, null);

            // Unsynced rows are deleted first so they can be counted. The second delete then
            // removes the rows left at or below the bound, which are the synced ones, and deleted
            // ends up as the total.
            int unsyncedDeleted = db.delete("AppLog", "synced = 0 AND id <= " + idCutoff + " AND " + baseWhere, null);
            int deleted = unsyncedDeleted + db.delete("AppLog", "id <= " + idCutoff + " AND " + baseWhere, null);

            // Collect the count of deleted unsynced entries for the info note
            deletedUnsyncedCount += unsyncedDeleted;
            // Update the old info note with the new results
            if (deletedUnsyncedCount > 0) {
                // Passes idCutoff so that the summary names the highest id removed for size. Later
                // rounds overwrite it with the larger bound.
                cleanupInfoId = writeCleanupInfo(db, cleanupInfoId, deletedUnsyncedCount, maxTimestamp, unsyncedCutoff, idCutoff);
            }
            android.util.Log.i(TAG, "Log database used " + (usedBytes / 1024) + " KB, deleted the oldest " + deleted + " entries (" + unsyncedDeleted + " unsynced)");

            steps++;
        }
    }

    /**
     * Called outside the cleanup transaction. A failed VACUUM is only logged as a warning, since
     * the deletions are already committed.
     */
    private void vacuumIfWorthwhile(SQLiteDatabase db) {
        try {
            long freePages = DatabaseUtils.longForQuery(db, "PRAGMA freelist_count", null);
            long pageCount = DatabaseUtils.longForQuery(db, "PRAGMA page_count", null);
            long pageSize = DatabaseUtils.longForQuery(db, "PRAGMA page_size", null);
            long freeBytes = freePages * pageSize;
            // Example: with 4096-byte pages, 1500 free of 4000 pages is about 6.1 MB free and 37.5
            // percent, so a VACUUM runs. 1500 free of 8000 pages fails the ratio test.
            if (freeBytes > VACUUM_MIN_FREE_BYTES && freePages > pageCount * VACUUM_MIN_FREE_RATIO) {
                android.util.Log.i(TAG, "Running VACUUM, free pages: " + freePages + " of " + pageCount);
                // VACUUM rewrites the whole file to give the free pages back to the file system.
                // It blocks the background thread while it runs.
                db.execSQL("VACUUM");
            }
        } catch (SQLiteException e) {
            android.util.Log.w(TAG, "VACUUM failed: " + e.getMessage());
        }
    }

    /**
     * Shuts down the LogBuffer and its background thread.
     * Should be called when the logging infrastructure is being torn down.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Sets the shutdown flag to prevent new work from being scheduled.</li>
     *   <li>Flushes any pending log entries to the database.</li>
     *   <li>Quits the background thread, which stops all delayed/queued callbacks.</li>
     * </ul>
     */
    public void shutdown() {
        // Prevent multiple shutdowns
        if (isShuttingDown.getAndSet(true)) {
            // getAndSet makes this idempotent: only the first caller flushes and stops the thread.
            // The flag also makes periodic cleanup stop rescheduling and addLogEntry reject new
            // entries.
            return;
        }

        // Flush any pending entries before shutting down
        flushPendingEntries();

        // Quit the background thread - this stops all pending callbacks
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due run and drops delayed ones, such as
            // the next daily cleanup or a pending 250 ms flush, whose entries were flushed above.
            backgroundThread.quitSafely();
            // Wait briefly for thread to finish (but don't block indefinitely)
            try {
                // Waits at most two seconds, so a long cleanup or VACUUM can still be running when
                // shutdown returns. An interrupt ends the wait and is swallowed without restoring
                // the interrupt flag.
                backgroundThread.join(2000); // 2 second timeout
            } catch (InterruptedException e) {
                // Ignore - best effort
            }
        }
    }
}
