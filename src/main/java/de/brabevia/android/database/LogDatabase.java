package de.brabevia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The log database, apart from the app's data so that logout and upgrades keep the logs. Its
 * AppLog table is filled and read by LogBuffer.
 */
public class LogDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "brabevia_log.db";
    private static final int DATABASE_VERSION = 1;

    private static LogDatabase instance;

    private LogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized LogDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE AppLog (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL,"
                + " level TEXT NOT NULL, tag TEXT NOT NULL, message TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX AppLog_synced ON AppLog (synced, id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
