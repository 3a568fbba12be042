/*
 * Creates the BATTERY_STATS table the first time battery_stats.db opens. On a version change the
 * table is dropped and rebuilt, so stored stats are lost.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsaria.maxbatteryoptimizer.datalayers.storage.tables.BatteryStatsTable;

/**
 * Opens the app's database and creates its tables.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "battery_stats.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which discards all rows.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BatteryStatsTable.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(BatteryStatsTable.dropTable());
        onCreate(db);
    }
}
