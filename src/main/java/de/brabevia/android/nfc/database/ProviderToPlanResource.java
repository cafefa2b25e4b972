/*
 * Exposes the to_plan_resources table of the app's SQLite database through a content provider, so
 * callers can query, insert, bulk insert, update and delete rows by content URI. A static
 * UriMatcher sorts each URI into the whole-table form or the single-row form ending in a numeric
 * id. For the single-row form, query, update and delete add an "_id=" condition. Every operation
 * opens the database through the DatabaseHelper created in onCreate. Each write notifies observers
 * of the URI it was given, so cursors from query, which are registered on their URI, can refresh.
 * Inserts replace any row whose key conflicts.
 */
package de.brabevia.android.nfc.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.brabevia.android.database.DatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

public class ProviderToPlanResource extends ContentProvider {

    /**
     * Authority and base path together make CONTENT_URI and both patterns registered in the static
     * block, so all of them must change together.
     */
    private static final String AUTHORITY = "de.brabevia.androidapp.resource.to_plan_resource.provider";
    private static final String BASE_PATH = "to_plan_resources";

    /**
     * Codes returned by uriMatcher.match: RESOURCES for the whole table, RESOURCE_ID for a single
     * row.
     */
    private static final int RESOURCES = 10;
    private static final int RESOURCE_ID = 20;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private DatabaseHelper database;
    /**
     * Column names that checkColumns accepts in a query projection; a column added to the table
     * must also be listed here, or queries naming it throw.
     */
    public static String[] available = {
            "_id",
            "res_id",
            "res_nfc",
            "to_user",
            "from_user",
            "job_id",
            "date_begin",
            "date_end",
            "count",
            "storage"
    };

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, RESOURCES);
        // "#" matches only a numeric segment, so for RESOURCE_ID the last path segment is digits,
        // e.g. .../to_plan_resources/7 yields "7".
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", RESOURCE_ID);
    }

    @Override
    public boolean onCreate() {
        // The helper is created once here; each operation then asks it for the database.
        database = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The projection is checked before the URI is matched; a null projection passes and
        // returns all columns.
        checkColumns(projection);
        queryBuilder.setTables("to_plan_resources");

        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case RESOURCES:
                break;
            case RESOURCE_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(
                db, projection, selection, selectionArgs, null, null,
                sortOrder);

        // Registers the cursor on the requested URI, so notifyChange from the write methods
        // reaches its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);

        long id;
        switch (uriType) {
            case RESOURCES:
            case RESOURCE_ID:
                // Both URI forms insert the same way; the id in a RESOURCE_ID URI is not used, and
                // only the values decide the row. CONFLICT_REPLACE removes the conflicting row
                // before inserting.
                id = sqlDB.insertWithOnConflict("to_plan_resources", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // The result is a relative URI with no scheme or authority, e.g. id 12 gives
        // "to_plan_resources/12"; a failed insert reports -1 as its id.
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int uriType = uriMatcher.match(uri);

        int affected = 0;
        switch (uriType) {
            case RESOURCES:
                // A null selection removes every row of the table.
                affected = sqlDB.delete("to_plan_resources", selection, selectionArgs);
                break;
            case RESOURCE_ID:
                String pathSegment = uri.getLastPathSegment();
                // For the id form, the caller's selection is ANDed with the id, e.g. .../5 with
                // "job_id=?" becomes "_id=5 AND job_id=?". With no selection, the arguments are
                // dropped.
                if (TextUtils.isEmpty(selection)) {
                    affected = sqlDB.delete("to_plan_resources", "_id=" + pathSegment, null);
                } else {
                    affected = sqlDB.delete("to_plan_resources", "_id=" + pathSegment + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return affected;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        int affected = 0;
        switch (uriMatcher.match(uri)) {
            case RESOURCES:
                affected = sqlDB.update("to_plan_resources", contentValues, selection, selectionArgs);
                break;
            // Builds the same id-plus-selection condition as delete, but applies contentValues to
            // the matched rows.
            case RESOURCE_ID:
                String pathSegment = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    affected = sqlDB.update("to_plan_resources", contentValues, "_id=" + pathSegment, null);
                } else {
                    affected = sqlDB.update("to_plan_resources", contentValues, "_id=" + pathSegment + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return affected;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        int affected = 0;
        // This switch only rejects unknown URIs; both forms then insert into the whole table.
        switch (uriMatcher.match(uri)) {
            case RESOURCES:
                break;
            case RESOURCE_ID:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // All rows are committed as one transaction; setTransactionSuccessful must come before
        // endTransaction, or the inserts are rolled back.
        sqlDB.beginTransaction();
        for (ContentValues cv : contentValues) {
            if (sqlDB.insertWithOnConflict("to_plan_resources", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                affected++;
            }
        }
        sqlDB.setTransactionSuccessful();
        sqlDB.endTransaction();

        getContext().getContentResolver().notifyChange(uri, null);

        return affected;
    }

    /**
     * Duplicates in the projection collapse in the set; any name not in available, e.g.
     * {"_id","name"}, throws IllegalArgumentException.
     */
    private void checkColumns(String[] projection) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
