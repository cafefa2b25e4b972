/*
 * Subclasses pass an authority and a table; the constructor registers the table path and its
 * merge_download path, and every operation first checks the URI through open. Each write notifies
 * observers of the URI, and query registers its cursor for those notices, so readers refresh after
 * changes. bulkInsert runs in one transaction, so a merge either stores the new rows and drops the
 * stale ones together or changes nothing.
 */
package de.brabevia.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A content provider over one table of DatabaseHelper, at content://AUTHORITY/TABLE. Inserts
 * replace rows with the same key. A bulk insert at .../TABLE/merge_download?request_time=T
 * stamps each row with T and then deletes the rows of an older download, only those of one
 * worker when user_id is given too.
 */
public abstract class TableProvider extends ContentProvider {

    private static final int ROWS = 1;
    private static final int MERGE_DOWNLOAD = 2;

    private final String table;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate, which must run before any operation.
     */
    private DatabaseHelper database;

    protected TableProvider(String authority, String table) {
        this.table = table;
        uriMatcher.addURI(authority, table, ROWS);
        uriMatcher.addURI(authority, table + "/merge_download", MERGE_DOWNLOAD);
    }

    protected static Uri contentUri(String authority, String table) {
        return Uri.parse("content://" + authority + "/" + table);
    }

    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Both registered paths act on the same table; the path only decides whether bulkInsert
     * merges.
     */
    private SQLiteDatabase open(Uri uri) {
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return database.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = open(uri).query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE removes a row that clashes on the primary key or a UNIQUE column before
        // inserting, so an insert also serves as an update.
        long id = open(uri).insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = open(uri);
        String requestTime = uri.getQueryParameter("request_time");
        // The plain path, or a missing request_time, gives an ordinary replacing bulk insert.
        boolean merge = uriMatcher.match(uri) == MERGE_DOWNLOAD && requestTime != null;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (merge) {
                    // A non-numeric request_time throws here, so the transaction ends unsuccessful
                    // and no row of this call is kept.
                    cv.put("request_time", Long.parseLong(requestTime));
                }
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            if (merge) {
                String userId = uri.getQueryParameter("user_id");
                // Rows not rewritten by this download keep an older stamp and are deleted, while
                // rows with no stamp are not; e.g. with request_time=200 and user_id=7, a user 7
                // row stamped 150 goes and a user 8 row stamped 150 stays.
                String where = "request_time < ?";
                String[] args = {requestTime};
                if (userId != null) {
                    where = DatabaseUtils.concatenateWhere(where, "user_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{userId});
                }
                db.delete(table, where, args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Counts the values passed in, not the rows actually changed.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affected = open(uri).update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affected = open(uri).delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
}
