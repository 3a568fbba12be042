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
    private SQLiteDatabase database;
    private Context context;

    public BatteryStatsTable(Context context) {
        super(context);
        this.context = context;
        database = getWritableDatabase();
    }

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

    public long insertBatteryStatsData(BatteryStatsModel refillModel) {
        database.beginTransaction();
        long id = -1;

        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(COLUMN_TIME, refillModel.getTime());
            contentValues.put(COLUMN_IS_CHARGING, refillModel.getIsCharging());
            contentValues.put(COLUMN_LEVEL, refillModel.getLevel());
            contentValues.put(COLUMN_HEALTH, refillModel.getHealth());
            contentValues.put(COLUMN_CAPACITY, refillModel.getCapacity());
            contentValues.put(COLUMN_TEMPERATURE, refillModel.getTemperature());
            contentValues.put(COLUMN_VOLTAGE, refillModel.getVoltage());
            id = database.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return id;
    }

    public List<BatteryStatsModel> getBatteryStats() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIME + " DESC", null);
        return getData(cursor);
    }

    public int getBatteryLevel() {
        int bat_level = 0;
        Cursor cursor = database.rawQuery("SELECT " + COLUMN_LEVEL + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_TIME + " DESC", null);
        database.beginTransaction();
        if (cursor != null && cursor.moveToFirst()) {
            bat_level = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return bat_level;

    }

    private List<BatteryStatsModel> getData(Cursor cursor) {
        List<BatteryStatsModel> lstBenzAdmission = new ArrayList<>();
        database.beginTransaction();
        if (cursor != null && cursor.moveToFirst()) {
            int indexCursorId = cursor.getColumnIndex(_ID);
            int indexCursorTime = cursor.getColumnIndex(COLUMN_TIME);
            int indexCursorIsCharging = cursor.getColumnIndex(COLUMN_IS_CHARGING);
            int indexCursorLevel = cursor.getColumnIndex(COLUMN_LEVEL);
            int indexCursorTemperature = cursor.getColumnIndex(COLUMN_TEMPERATURE);
            int indexCursorLstRemainingMinutes = cursor.getColumnIndex(COLUMN_REMAINING_TIME);

            while (!cursor.isAfterLast()) {
                BatteryStatsModel refillModel = new BatteryStatsModel();
                refillModel.setId(cursor.getInt(indexCursorId));
                refillModel.setTime(cursor.getInt(indexCursorTime));
                refillModel.setIsCharging(cursor.getInt(indexCursorIsCharging));
                refillModel.setLevel(cursor.getInt(indexCursorLevel));
                refillModel.setTemperature(cursor.getInt(indexCursorTemperature));
                refillModel.setLstRemainingMinutes(cursor.getInt(indexCursorLstRemainingMinutes));

                lstBenzAdmission.add(refillModel);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return lstBenzAdmission;
    }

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

    public void removeAllDataFromTable() {
        database.beginTransaction();
        database.execSQL("delete from " + TABLE_NAME);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public BatteryStatsModel getBatteryStatsById(long id) {
        BatteryStatsModel refillModel;
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE " + _ID + " = " + id;
        Cursor cursor = database.rawQuery(SELECT_QUERY, null);
        database.beginTransaction();

        if (cursor != null && cursor.moveToFirst()) {
            int indexCursorId = cursor.getColumnIndex(_ID);
            int indexCursorTime = cursor.getColumnIndex(COLUMN_TIME);
            int indexCursorIsCharging = cursor.getColumnIndex(COLUMN_IS_CHARGING);
            int indexCursorLevel = cursor.getColumnIndex(COLUMN_LEVEL);
            int indexCursorTemperature = cursor.getColumnIndex(COLUMN_TEMPERATURE);
            int indexCursorLstRemainingMinutes = cursor.getColumnIndex(COLUMN_REMAINING_TIME);

            refillModel = new BatteryStatsModel();
            refillModel.setId(cursor.getInt(indexCursorId));
            refillModel.setTime(cursor.getInt(indexCursorTime));
            refillModel.setIsCharging(cursor.getInt(indexCursorIsCharging));
            refillModel.setLevel(cursor.getInt(indexCursorLevel));
            refillModel.setTemperature(cursor.getInt(indexCursorTemperature));
            refillModel.setLstRemainingMinutes(cursor.getInt(indexCursorLstRemainingMinutes));

        } else {
            refillModel = new BatteryStatsModel();

        }
        if (cursor != null) {
            cursor.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return refillModel;
    }

}
