/*
 * Persists taxi trip tracks in the local SQLite table "track" and converts between ObjectGPSTrack
 * and rows of 33 columns. open() must be called before any other method, because every query uses
 * the handle it sets. close() releases that handle. A row's state lives in its "sended" column:
 * getUnsended picks rows at 0 whose retry counter is below 5, inc_counter raises that counter, and
 * setSendedTrack marks a row 1. getLastTrack and getLastSumTrack fetch rows at 2 and 3. Every
 * method that returns tracks builds them with cursorToGPSTrack, which reads columns by position.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;

import java.util.ArrayList;
import java.util.List;

public class DataSourceGPSTrack {
    /**
     * Set only by open(), so it is null until then and any query made earlier throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    private DBHelperTrack dbHelper;
    /**
     * The order here matters: cursorToGPSTrack reads indexes 0 to 32 in exactly this order, so a
     * new column must be appended here and read at the next index there.
     */
    private String[] allColumns = {"_id", "system_track_id", "track_status", "order_id", "car_id", "driver_id", "order_status", "start_time", "end_time",
            "speed_avg", "max_speed","road_time", "wait_time", "all_time", "distance", "cost", "start_cost", "add_cost",
            "add_btn_cost", "back_cost", "wait_cost", "road_cost",
            "tarif_id", "tarif_cost_id", "geometry", "sended", "counter","cost_tax","cost_bn","cost_action","distance_gorod","distance_zagorod","zones_cost"};

    public DataSourceGPSTrack(Context context) {
        dbHelper = new DBHelperTrack(context);
    }

    /**
     * Must run before any read or write; the helper opens or creates the database file.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Writes every field except the id, then reads the new row back by the rowid that insert
     * returned. The returned object therefore carries the generated _id, and the passed object is
     * left as it was. The read-back assumes the insert produced a row.
     */
    public ObjectGPSTrack createTrack(ObjectGPSTrack track) {
        ContentValues values = new ContentValues();
        values.put("system_track_id", track.getSystem_track_id());
        values.put("track_status", track.getTrack_status());
        values.put("order_id", track.getOrder_id());
        values.put("car_id", track.getCar_id());
        values.put("driver_id", track.getDriver_id());
        values.put("order_status", track.getOrder_status());
        values.put("start_time", track.getStart_time());
        values.put("end_time", track.getEnd_time());
        values.put("speed_avg", track.getSpeed_avg());
        values.put("max_speed", track.getMax_speed());
        values.put("road_time", track.getRoad_time());
        values.put("wait_time", track.getWait_time());
        values.put("all_time", track.getAll_time());
        values.put("distance", track.getDistance());
        values.put("cost", track.getCost());
        values.put("start_cost", track.getStart_cost());
        values.put("add_cost", track.getAdd_cost());
        values.put("add_btn_cost", track.getAdd_btn_cost());
        values.put("back_cost", track.getBack_cost());
        values.put("wait_cost", track.getWait_cost());
        values.put("road_cost", track.getRoad_cost());
        values.put("tarif_id", track.getTarif_id());
        values.put("tarif_cost_id", track.getTarif_cost_id());
        values.put("geometry", track.getGeometry());
        values.put("sended", track.getSended());
        values.put("counter", track.getCounter());
        values.put("cost_tax", track.getCost_tax());
        values.put("cost_bn", track.getBn_cost());
        values.put("cost_action", track.getAction_cost());
        values.put("distance_gorod",track.getDistance_gorod());
        values.put("distance_zagorod",track.getDistance_zagorod());
        values.put("zones_cost",track.getZones_cost());

        // Android's insert returns the new rowid, or -1 when the insert fails.
        long insertId = database.insert("track", null,
                values);

        Cursor cursor = database.query("track",
                allColumns, "_id = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        ObjectGPSTrack newObj = cursorToGPSTrack(cursor);
        cursor.close();
        return newObj;
    }

    /**
     * Removes a single row by _id; an id with no row deletes nothing.
     */
    public void deleteTrack(long id) {
        VarApplication.log("Track deleted with id: " + id);

        database.delete("track", "_id = "
                + id, null);
    }

    public void deleteAllTracks() {
        VarApplication.log("Tracks and points deleted");
        // Removes every row whose sended is not 0, so rows in states 1, 2 and 3 all go and only
        // rows still at 0 remain.
        database.delete("track", "sended!=0", null);
    }

    public void deleteSendedTracks() {
        VarApplication.log("Sended tracks delete");
        // Only rows marked 1, for example by setSendedTrack, are removed; rows at 0, 2 or 3 stay.
        database.delete("track", "sended=1", null);
    }

    public int count()
    {
        int res = 0;
        // COUNT(*) always yields exactly one row, so res stays 0 only when the table is empty.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM track", null);
        if (cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();

        return res;
    }

    /**
     * The id is bound as text to the placeholder. Returns null when nothing matches; if several
     * rows matched, the loop would keep the last one.
     */
    public ObjectGPSTrack getTrack(String id) {
        ObjectGPSTrack nObject = null;
        Cursor cursor = database.query("track",
                allColumns, "_id=?", new String[]{id},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            nObject = cursorToGPSTrack(cursor);
            cursor.moveToNext();
        }
        // закрываем курсор
        cursor.close();
        return nObject;
    }

    public ObjectGPSTrack getLastTrack() {
        ObjectGPSTrack nObject = null;
        // SELECT * makes cursorToGPSTrack's positional reads depend on the table's own column
        // order matching allColumns. Returns the last row at sended=2 in cursor order, or null
        // when there is none.
        Cursor cursor = database.rawQuery("SELECT * FROM track WHERE sended=2", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            nObject = cursorToGPSTrack(cursor);
            cursor.moveToNext();
        }
        // закрываем курсор
        cursor.close();
        return nObject;
    }

    public ObjectGPSTrack getLastSumTrack() {
        ObjectGPSTrack nObject = null;
        // Works like getLastTrack but for rows at sended=3, again keeping the last one found and
        // returning null when there are none.
        Cursor cursor = database.rawQuery("SELECT * FROM track WHERE sended=3", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            nObject = cursorToGPSTrack(cursor);
            cursor.moveToNext();
        }
        // закрываем курсор
        cursor.close();
        return nObject;
    }

    /**
     * Maps the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. Ids, statuses, times and speeds are read as int, and distances and costs
     * as float.
     */
    private ObjectGPSTrack cursorToGPSTrack(Cursor cursor) {
        ObjectGPSTrack gpsTrack = new ObjectGPSTrack();

        gpsTrack.setId(cursor.getInt(0));
        gpsTrack.setSystem_track_id(cursor.getString(1));
        gpsTrack.setTrack_status(cursor.getInt(2));
        gpsTrack.setOrder_id(cursor.getInt(3));
        gpsTrack.setCar_id(cursor.getInt(4));
        gpsTrack.setDriver_id(cursor.getInt(5));
        gpsTrack.setOrder_status(cursor.getInt(6));
        gpsTrack.setStart_time(cursor.getInt(7));
        gpsTrack.setEnd_time(cursor.getInt(8));
        gpsTrack.setSpeed_avg(cursor.getInt(9));
        gpsTrack.setMax_speed(cursor.getInt(10));
        gpsTrack.setRoad_time(cursor.getInt(11));
        gpsTrack.setWait_time(cursor.getInt(12));
        gpsTrack.setAll_time(cursor.getInt(13));
        gpsTrack.setDistance(cursor.getFloat(14));
        gpsTrack.setCost(cursor.getFloat(15));
        gpsTrack.setStart_cost(cursor.getFloat(16));
        gpsTrack.setAdd_cost(cursor.getFloat(17));
        gpsTrack.setAdd_btn_cost(cursor.getFloat(18));
        gpsTrack.setBack_cost(cursor.getFloat(19));
        gpsTrack.setWait_cost(cursor.getFloat(20));
        gpsTrack.setRoad_cost(cursor.getFloat(21));
        gpsTrack.setTarif_id(cursor.getInt(22));
        gpsTrack.setTarif_cost_id(cursor.getInt(23));
        gpsTrack.setGeometry(cursor.getString(24));
        gpsTrack.setSended(cursor.getInt(25));
        gpsTrack.setCounter(cursor.getInt(26));
        gpsTrack.setCost_tax(cursor.getFloat(27));
        gpsTrack.setBn_cost(cursor.getFloat(28));
        gpsTrack.setAction_cost(cursor.getFloat(29));
        gpsTrack.setDistance_gorod(cursor.getFloat(30));
        gpsTrack.setDistance_zagorod(cursor.getFloat(31));
        gpsTrack.setZones_cost(cursor.getFloat(32));

        return gpsTrack;
    }

    /**
     * Rewrites every column except _id for the row whose _id equals the object's id. Returns true
     * only when at least one row changed; an id with no row gives false and an error log.
     */
    public boolean updateTrack(ObjectGPSTrack gpsTrack) {
        boolean result = false;
        ContentValues values = new ContentValues();
        String lid = String.valueOf(gpsTrack.getId());
        values.put("system_track_id", gpsTrack.getSystem_track_id());
        values.put("track_status", gpsTrack.getTrack_status());
        values.put("order_id", gpsTrack.getOrder_id());
        values.put("car_id", gpsTrack.getCar_id());
        values.put("driver_id", gpsTrack.getDriver_id());
        values.put("order_status", gpsTrack.getOrder_status());
        values.put("start_time", gpsTrack.getStart_time());
        values.put("end_time", gpsTrack.getEnd_time());
        values.put("speed_avg", gpsTrack.getSpeed_avg());
        values.put("max_speed", gpsTrack.getMax_speed());
        values.put("road_time", gpsTrack.getRoad_time());
        values.put("wait_time", gpsTrack.getWait_time());
        values.put("all_time", gpsTrack.getAll_time());
        values.put("distance", gpsTrack.getDistance());
        values.put("cost", gpsTrack.getCost());
        values.put("start_cost", gpsTrack.getStart_cost());
        values.put("add_cost", gpsTrack.getAdd_cost());
        values.put("add_btn_cost", gpsTrack.getAdd_btn_cost());
        values.put("back_cost", gpsTrack.getBack_cost());
        values.put("wait_cost", gpsTrack.getWait_cost());
        values.put("road_cost", gpsTrack.getRoad_cost());
        values.put("tarif_id", gpsTrack.getTarif_id());
        values.put("tarif_cost_id", gpsTrack.getTarif_cost_id());
        values.put("geometry", gpsTrack.getGeometry());
        values.put("sended", gpsTrack.getSended());
        values.put("counter", gpsTrack.getCounter());
        values.put("cost_tax", gpsTrack.getCost_tax());
        values.put("cost_bn", gpsTrack.getBn_cost());
        values.put("cost_action", gpsTrack.getAction_cost());
        values.put("distance_gorod",gpsTrack.getDistance_gorod());
        values.put("distance_zagorod",gpsTrack.getDistance_zagorod());
        values.put("zones_cost",gpsTrack.getZones_cost());

        int updated = database.update("track", values, "_id=?", new String[]{lid});
        if (updated == 0) {
            VarApplication.debug_tax("Трек сохранен");

            VarApplication.log("TRACK_ID = " + lid + " Status: " + gpsTrack.getTrack_status() + " Update ERROR");
            result = false;
        } else {
            VarApplication.log("TRACK_ID = " + lid
                    + " Status: " + gpsTrack.getTrack_status() + " Sended: " + gpsTrack.getSended() + " Update OK");
            result = true;
        }
        return result;
    }

    /**
     * Returns all rows newest first by _id descending, for example ids 3, 2, 1. An empty table
     * gives an empty list, never null.
     */
    public ArrayList<ObjectGPSTrack> getAllTracks() {
        ArrayList<ObjectGPSTrack> tracks = new ArrayList<ObjectGPSTrack>();

        Cursor cursor = database.query("track",
                allColumns, null, null, null, null, "_id DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectGPSTrack track = cursorToGPSTrack(cursor);
            tracks.add(track);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return tracks;
    }

    /**
     * Sets only sended to 1 and leaves the other columns untouched. This takes the row out of
     * getUnsended's sended=0 filter and lets deleteSendedTracks remove it.
     */
    public void setSendedTrack(String lid) {
        ContentValues values = new ContentValues();
        values.put("sended", 1);
        int updated = database.update("track", values, "_id=?", new String[]{String.valueOf(lid)});
        if (updated == 0) {
            VarApplication.log("SENDED TRACK_ID = " + lid + " Update ERROR");
        } else {
            VarApplication.log("SENDED TRACK_ID = " + lid + " Update OK");
        }
    }

    public void inc_counter(String lid) {
        // The increment happens inside SQL rather than as read, change and write, so it does not
        // depend on a counter value held in memory.
        String strSQL = "UPDATE track SET counter = counter + 1 WHERE _id = ?";
        SQLiteStatement statement = database.compileStatement(strSQL);
        statement.bindString(1, String.valueOf(lid));
        int updated = statement.executeUpdateDelete();
        if (updated == 0) {
            VarApplication.log("INC COUNTER TRACK_ID = " + lid + " Update ERROR");
        } else {
            VarApplication.log("INC COUNTER TRACK_ID = " + lid + " Update OK");
        }
    }

    public List<ObjectGPSTrack> getUnsended()
    {
        List<ObjectGPSTrack> models = new ArrayList<>();

        // Each track gets at most five tries: a row at counter 4 is still returned, and once
        // inc_counter makes it 5 the row drops out. LIMIT 5 caps one batch at five rows, and no
        // ordering is requested.
        String strSQL =  "SELECT * FROM track WHERE sended=0 AND counter < 5 LIMIT 5";
        Cursor cursor = database.rawQuery(strSQL, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectGPSTrack model = cursorToGPSTrack(cursor);
            models.add(model);
            cursor.moveToNext();
        }
        // закрываем курсор
        cursor.close();
        return models;
    }

}
