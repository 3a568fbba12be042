/*
 * Stores timestamped battery readings in one SQLite table and reads them back as BatteryStatsModel
 * objects. Each instance opens a writable database when constructed and runs every insert, update,
 * read and delete inside its own transaction on that handle. A reading is inserted first, and its
 * remaining-time column is filled in later by updateRemainingTime using the returned row ID.
 * createTable and dropTable only return SQL text for the helper to execute.
 */
package com.lorsaria.maxbatteryoptimizer.datalayers.storage.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsaria.maxbatteryoptimizer.datalayers.model.BatteryStatsModel;
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatsTable extends DBHelper {

    public static final int STATE_DISCHARGING = 0;
    public static final int STATE_CHARGING = 1;
    private static final String TABLE_NAME = "BATTERY_STATS";
    private static final String _ID = "ID";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_IS_CHARGING = "isCharging";
    private static final String COLUMN_LEVEL = "level";
    private static final String COLUMN_HEALTH = "health";
    private static final String COLUMN_VOLTAGE = "voltage";
    private static final String COLUMN_CAPACITY = "capacity";
    private static final String COLUMN_TEMPERATURE = "temperature";
    private static final String COLUMN_REMAINING_TIME = "remainingTime";
    /**
     * Opened once in the constructor and used for every query this instance runs.
     */
    private SQLiteDatabase database;
    private Context context;

    public BatteryStatsTable(Context context) {
        super(context);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * The ID column uses AUTOINCREMENT, so IDs keep rising and are never reused, even after rows
     * are deleted.
     */
    public static String createTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +

                " `" + _ID + "` INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  `" + COLUMN_TIME + "` INTEGER," +
                "  `" + COLUMN_IS_CHARGING + "` INTEGER," +
                "  `" + COLUMN_LEVEL + "` INTEGER," +
                "  `" + COLUMN_HEALTH + "` INTEGER," +
                "  `" + COLUMN_VOLTAGE + "` REAL," +
                "  `" + COLUMN_CAPACITY + "` INTEGER," +

                "  `" + COLUMN_TEMPERATURE + "` REAL," +
                "  `" + COLUMN_REMAINING_TIME + "` INTEGER " +

                ") ";

    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Returns the new row ID, or -1 if the insert fails or throws. The ID is never supplied, so
     * SQLite assigns a fresh one each time. Remaining time is not written here; it stays NULL
     * until updateRemainingTime sets it.
     */
    public long insertBatteryStatsData(BatteryStatsModel batteryStatsModel) {
        database.beginTransaction();
        long id = -1;

        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(COLUMN_TIME, batteryStatsModel.getTime());
            contentValues.put(COLUMN_IS_CHARGING, batteryStatsModel.getIsCharging());
            contentValues.put(COLUMN_LEVEL, batteryStatsModel.getLevel());
            contentValues.put(COLUMN_HEALTH, batteryStatsModel.getHealth());
            contentValues.put(COLUMN_CAPACITY, batteryStatsModel.getCapacity());
            contentValues.put(COLUMN_TEMPERATURE, batteryStatsModel.getTemperature());
            contentValues.put(COLUMN_VOLTAGE, batteryStatsModel.getVoltage());
            id = database.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the transaction is marked successful and ended even when the
            // insert threw.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return id;
    }

    /**
     * Newest reading comes first, since rows are sorted by time descending.
     */
    public List<BatteryStatsModel> getBatteryStats() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIME + " DESC", null);
        return getData(cursor);
    }

    /**
     * Returns the level of the most recent reading, or 0 when the table is empty. Example: rows at
     * time 100 with level 80 and at time 200 with level 75 give 75, because the descending sort
     * puts time 200 first.
     */
    public int getBatteryLevel() {
        int batteryLevel = 0;
        Cursor cursor = database.rawQuery("SELECT " + COLUMN_LEVEL + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIME + " DESC", null);
        database.beginTransaction();
        if (cursor != null && cursor.moveToFirst()) {
            batteryLevel = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return batteryLevel;

    }

    /**
     * Walks the cursor from its first row until past the last, building one model per row in
     * cursor order, then closes the cursor. An empty or null cursor yields an empty list, never
     * null. Only ID, time, charging flag, level, temperature and remaining time are copied; other
     * columns keep the model's defaults. Each value is read with getInt, so REAL columns such as
     * temperature are cut to whole numbers, and a NULL remaining time reads as 0.
     */
    private List<BatteryStatsModel> getData(Cursor cursor) {
        List<BatteryStatsModel> batteryStatsModels = new ArrayList<>();
        database.beginTransaction();
        if (cursor != null && cursor.moveToFirst()) {
            int indexCursorId = cursor.getColumnIndex(_ID);
            int indexCursorTime = cursor.getColumnIndex(COLUMN_TIME);
            int indexCursorIsCharging = cursor.getColumnIndex(COLUMN_IS_CHARGING);
            int indexCursorLevel = cursor.getColumnIndex(COLUMN_LEVEL);
            int indexCursorTemperature = cursor.getColumnIndex(COLUMN_TEMPERATURE);
            int indexCursorRemainingMinutes = cursor.getColumnIndex(COLUMN_REMAINING_TIME);

            while (!cursor.isAfterLast()) {
                BatteryStatsModel batteryStatsModel = new BatteryStatsModel();
                batteryStatsModel.setId(cursor.getInt(indexCursorId));
                batteryStatsModel.setTime(cursor.getInt(indexCursorTime));
                batteryStatsModel.setIsCharging(cursor.getInt(indexCursorIsCharging));
                batteryStatsModel.setLevel(cursor.getInt(indexCursorLevel));
                batteryStatsModel.setTemperature(cursor.getInt(indexCursorTemperature));
                batteryStatsModel.setRemainingMinutes(cursor.getInt(indexCursorRemainingMinutes));

                batteryStatsModels.add(batteryStatsModel);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return batteryStatsModels;
    }

    /**
     * Sets remainingTime on the row whose ID equals id and returns how many rows changed: 1 when
     * the row exists, 0 when it does not or the update throws. Example: remainingTime 120 and id 7
     * build the filter "ID = 7" and store 120 in that row.
     */
    public int updateRemainingTime(int remainingTime, int id) {
        database.beginTransaction();
        // Define 'where' part of query.
        String selection = _ID + " = " + id;
        int count = 0;
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(COLUMN_REMAINING_TIME, remainingTime);
            count = database.update(TABLE_NAME, contentValues, selection, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return count;

    }

    /**
     * Deletes every row but keeps the table, so the AUTOINCREMENT counter is not reset and the
     * next insert continues above the highest ID ever used.
     */
    public void removeAllDataFromTable() {
        database.beginTransaction();
        database.execSQL("delete from " + TABLE_NAME);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Looks up one row by ID and copies the same columns as getData. When no row matches, it
     * returns a new model with no fields set rather than null.
     */
    public BatteryStatsModel getBatteryStatsById(long id) {
        BatteryStatsModel batteryStatsModel;
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + _ID + " = " + id;
        Cursor cursor = database.rawQuery(selectQuery, null);
        database.beginTransaction();

        if (cursor != null && cursor.moveToFirst()) {
            int indexCursorId = cursor.getColumnIndex(_ID);
            int indexCursorTime = cursor.getColumnIndex(COLUMN_TIME);
            int indexCursorIsCharging = cursor.getColumnIndex(COLUMN_IS_CHARGING);
            int indexCursorLevel = cursor.getColumnIndex(COLUMN_LEVEL);
            int indexCursorTemperature = cursor.getColumnIndex(COLUMN_TEMPERATURE);
            int indexCursorRemainingMinutes = cursor.getColumnIndex(COLUMN_REMAINING_TIME);

            batteryStatsModel = new BatteryStatsModel();
            batteryStatsModel.setId(cursor.getInt(indexCursorId));
            batteryStatsModel.setTime(cursor.getInt(indexCursorTime));
            batteryStatsModel.setIsCharging(cursor.getInt(indexCursorIsCharging));
            batteryStatsModel.setLevel(cursor.getInt(indexCursorLevel));
            batteryStatsModel.setTemperature(cursor.getInt(indexCursorTemperature));
            batteryStatsModel.setRemainingMinutes(cursor.getInt(indexCursorRemainingMinutes));

        } else {
            batteryStatsModel = new BatteryStatsModel();

        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return batteryStatsModel;
    }

}
