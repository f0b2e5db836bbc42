/*
 * Stores and reads taxi zone rows in a local SQLite table named "zones", converting between table
 * rows and ObjectZone objects. The constructor only creates the DBHelperZones helper, and open()
 * must run before any other method because it is the only place the database field is set. Writes
 * copy twelve ObjectZone fields into ContentValues, and reads query the same column list and
 * rebuild objects through cursorToZone. List queries filter by owner_id or city_id and sort by the
 * position column. close() releases the helper when the caller is done.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectZone;

import java.util.ArrayList;

public class DataSourceZones {

    // Database fields
    private SQLiteDatabase database;
    private DBHelperZones dbHelper;
    /**
     * The order matters: cursorToZone reads columns by index 0 to 12, so adding or reordering a
     * name here must be matched there.
     */
    private String[] allColumns = {"_id", "park_id", "owner_id", "name", "counter", "stock", "flag", "position",
            "gpscheck", "area_sektor", "city_id", "add_summ", "color"
    };

    public DataSourceZones(Context context) {
        dbHelper = new DBHelperZones(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts a row built from the object's fields (its id is not written) and returns a fresh
     * ObjectZone read back from the table, so the result carries the _id SQLite assigned.
     */
    public ObjectZone createZone(ObjectZone object) {
        ContentValues values = new ContentValues();
        values.put("park_id", object.getPark_id());
        values.put("owner_id", object.getOwner_id());
        values.put("name", object.getName());
        values.put("counter", object.getCounter());
        values.put("stock", object.getStock());
        values.put("flag", object.getFlag());
        values.put("position", object.getPosition());
        values.put("gpscheck", object.getGpscheck());
        values.put("area_sektor", object.getArea());
        values.put("city_id", object.getCity_id());
        values.put("add_summ", object.getAdd_summ());
        values.put("color", object.getColor());

        long insertId = database.insert("zones", null, values);
        // Reading the row back by its new rowid fills the returned object with stored values,
        // including _id, rather than echoing the input.
        Cursor cursor = database.query("zones", allColumns, "_id = " + insertId, null, null, null, null);


        cursor.moveToFirst();
        ObjectZone newObject = cursorToZone(cursor);
        cursor.close();
        return newObject;
    }

    public void deleteZones() {
        Log.i("DB_ZONES", "Parks deleted");
        database.delete("zones", null, null);
    }


    /**
     * Rewrites all twelve data columns of the row whose _id equals object.getId(); the result is
     * only logged, not returned to the caller.
     */
    public void updateZone(ObjectZone object) {
        ContentValues values = new ContentValues();

        String strFilter_id = String.valueOf(object.getId());
        values.put("park_id", object.getPark_id());
        values.put("owner_id", object.getOwner_id());
        values.put("name", object.getName());
        values.put("counter", object.getCounter());
        values.put("stock", object.getStock());
        values.put("flag", object.getFlag());
        values.put("position", object.getPosition());
        values.put("gpscheck", object.getGpscheck());
        values.put("area_sektor", object.getArea());
        values.put("city_id", object.getCity_id());
        values.put("add_summ", object.getAdd_summ());
        values.put("color", object.getColor());

        int affected = database.update("zones", values, "_id=?", new String[]{strFilter_id});
        // Zero affected rows means no row had that _id; the log tag text reuses the row id, not
        // the park_id column.
        if (affected == 0) {
            Log.i("DB_ZONES", "PARK_ID = " + strFilter_id + " Update ERROR");
        } else {
            Log.i("DB_ZONES", "PARK_ID = " + strFilter_id + " Update OK");
        }

    }

    /**
     * Returns rows with owner_id 0, ordered by position; the result is the same as
     * getZonesSectors(0), and an empty table yields an empty list.
     */
    public ArrayList<ObjectZone> getAllZones() {
        ArrayList<ObjectZone> zones = new ArrayList<>();
        String WHERE = "owner_id=0";
        Cursor cursor = database.query("zones", allColumns, WHERE, null, null, null, "position");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectZone object = cursorToZone(cursor);
            zones.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return zones;
    }

    /**
     * park_id is bound as a string argument; when several rows match, each iteration overwrites
     * object so the last row returned by the query wins, and no match returns null.
     */
    public ObjectZone getPark(String park_id) {
        String WHERE = "park_id=?";
        Cursor cursor = database.query("zones", allColumns, WHERE, new String[]{park_id}, null, null, null);

        ObjectZone object = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            object = cursorToZone(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return object;
    }

    /**
     * Column types follow the table layout: stock, area_sektor, add_summ and color are read as
     * strings, the rest as int, and _id as long; area_sektor feeds setArea.
     */
    private ObjectZone cursorToZone(Cursor cursor) {
        ObjectZone object = new ObjectZone();
        object.setId(cursor.getLong(0));
        object.setPark_id(cursor.getInt(1));
        object.setOwner_id(cursor.getInt(2));
        object.setName(cursor.getString(3));
        object.setCounter(cursor.getInt(4));
        object.setStock(cursor.getString(5));
        object.setFlag(cursor.getInt(6));
        object.setPosition(cursor.getInt(7));
        object.setGpscheck(cursor.getInt(8));
        object.setArea(cursor.getString(9));
        object.setCity_id(cursor.getInt(10));
        object.setAdd_summ(cursor.getString(11));
        object.setColor(cursor.getString(12));
        return object;
    }


    /**
     * Returns rows whose owner_id equals the argument, sorted by position, for example
     * getZonesSectors(5) lists the rows owned by the zone whose id is 5.
     */
    public ArrayList<ObjectZone> getZonesSectors(int owner_id) {
        ArrayList<ObjectZone> zones = new ArrayList<>();
        String WHERE = "owner_id=" + owner_id;
        Cursor cursor = database.query("zones", allColumns, WHERE, null, null, null, "position");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectZone object = cursorToZone(cursor);
            zones.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return zones;
    }

    /**
     * Same loop as the other list queries, but filtered on city_id; a city with no zones gives an
     * empty list.
     */
    public ArrayList<ObjectZone> getCityZones(int city_id) {
        ArrayList<ObjectZone> zones = new ArrayList<>();
        String WHERE = "city_id=" + city_id;
        Cursor cursor = database.query("zones", allColumns, WHERE, null, null, null, "position");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectZone object = cursorToZone(cursor);
            zones.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return zones;
    }




}
