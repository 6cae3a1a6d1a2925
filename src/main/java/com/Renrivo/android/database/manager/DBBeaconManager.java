/*
 * Keeps the registered beacon ids in a one-column SQLite table behind a process-wide singleton
 * built on the application context.
 */
package com.Renrivo.android.database.manager;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The beacons registered with the user's sites (SQLite, table Beacons: one row a beacon id).
 */
public class DBBeaconManager extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop the table, so every stored beacon is lost.
     */
    private static final int DB_VERSION = 52;
    private static DBBeaconManager INSTANCE;

    private DBBeaconManager(Context context) {
        super(context, "beacons.db", null, DB_VERSION);
    }

    public static synchronized DBBeaconManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DBBeaconManager(SlitteApp.getAppContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE Beacons (id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: the table is recreated empty for any version change.
        db.execSQL("DROP TABLE IF EXISTS Beacons");
        onCreate(db);
    }

    public boolean hasBeacons() {
        // True as soon as at least one row exists.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Beacons") > 0;
    }
}
