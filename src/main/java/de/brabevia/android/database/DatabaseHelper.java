/*
 * Each entry of TABLES is a table name followed by its column list, so onCreate can prefix it with
 * CREATE TABLE and onUpgrade can cut out the name for DROP TABLE.
 */
package de.brabevia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the tables behind the content providers. An upgrade drops and recreates
 * every table, since all of them hold data downloaded again after the next login.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "brabevia.db";
    /**
     * Public, and raised whenever a table definition changes; any raise triggers onUpgrade, which
     * discards all stored rows.
     */
    public static final int DATABASE_VERSION = 77;

    /**
     * Each entry must begin with the table name and a single space, because onUpgrade takes
     * everything before the first space as the name; e.g. "jops (_id ...)" gives jops.
     */
    private static final String[] TABLES = {
            "to_plan_resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, res_id INTEGER, res_nfc TEXT, to_user INTEGER,"
                    + " from_user INTEGER, job_id INTEGER, date_begin INTEGER, date_end INTEGER, count INTEGER, storage TEXT)",
            "jops (_id INTEGER PRIMARY KEY, name TEXT)",
            "workers (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, first_name TEXT, identification TEXT, has_image INTEGER)",
            "assignments (_id INTEGER PRIMARY KEY, user_id INTEGER, job_id INTEGER, date_begin INTEGER, date_end INTEGER,"
                    + " request_time INTEGER)",
            "assignment_breaks (_id INTEGER PRIMARY KEY, assignment_id INTEGER, user_id INTEGER, date_begin INTEGER,"
                    + " date_end INTEGER, request_time INTEGER)",
            "assignments_last_next (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, last_date INTEGER, next_date INTEGER)",
            "brabevia_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)"
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // IF EXISTS lets an upgrade pass even when a listed table is absent from the old
            // database, such as one added in the new version.
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        onCreate(db);
    }
}
