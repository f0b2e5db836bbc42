/*
 * Keeps a local copy of park records in the SQLite "parks" table and converts rows to and from
 * ObjectPark. open() must run before any other call, because the database field is only set there;
 * close() closes the helper. Inserts and updates write the same eleven data columns, and every
 * read turns rows into objects through cursorToPark by column position. Callers can read top-level
 * parks, the sector rows of one owner, all rows of one city, or a single park found by park_id;
 * the lists come sorted by the position column.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectPark;

import java.util.ArrayList;

public class DataSourceParks
{
    private DBHelperParks dbHelper;
    /**
     * Set only by open(); every data method uses it directly, so calling them before open() fails.
     */
    private SQLiteDatabase database;

    /**
     * cursorToPark reads by index in exactly this order, so adding or moving a name here shifts
     * every getter index there. "_id" is the row key and is not written by createPark, so it is
     * generated on insert.
     */
    private String[] allColumns = { "_id",
            "park_id",
            "owner_id",
            "name",
            "counter",
            "stock",
            "flag",
            "position",
            "gpscheck",
            "area_sektor",
            "city_id",
            "color"};

    public DataSourceParks(Context context)
    {
        dbHelper = new DBHelperParks(context);
    }

    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    // Закрываем текущее соединение с базой
    public void close()
    {
        dbHelper.close();
    }


    // добавление Parks
    public ObjectPark createPark(ObjectPark park)
    {
        ContentValues values = new ContentValues();
        values.put("park_id", park.getPark_id());
        values.put("owner_id", park.getOwner_id());
        values.put("name", park.getName());
        values.put("counter", park.getCounter());
        values.put("stock", park.getStock());
        values.put("flag", park.getFlag());
        values.put("position", park.getPosition());
        values.put("gpscheck", park.getGpscheck());
        values.put("area_sektor", park.getArea());
        values.put("city_id", park.getCity_id());
        values.put("color", park.getColor());

        // insert returns the new row id, and the query reads that row back so the returned object
        // carries the generated _id.
        long insertId = database.insert("parks", null,
                values);
        Cursor cursor = database.query("parks",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ObjectPark newPark = cursorToPark(cursor);
        cursor.close();
        return newPark;
    }

    /**
     * A null where clause removes every row in the table.
     */
    public void deleteParks()
    {
        Log.i("DB_PARKS", "Parks deleted");
        database.delete("parks", null, null);
    }

    // обновление Park
    public void updatePark(ObjectPark park)
    {
        ContentValues values = new ContentValues();
        // The row is matched on the local _id from getId(), not on park_id. If no row has that id,
        // update returns 0 and only a log line reports it.
        String strFilter = String.valueOf(park.getId());

        values.put("park_id", park.getPark_id());
        values.put("owner_id", park.getOwner_id());
        values.put("name", park.getName());
        values.put("counter", park.getCounter());
        values.put("stock", park.getStock());
        values.put("flag", park.getFlag());
        values.put("position", park.getPosition());
        values.put("gpscheck", park.getGpscheck());
        values.put("area_sektor", park.getArea());
        values.put("city_id", park.getCity_id());
        values.put("color", park.getColor());

        int rows = database.update("parks", values, "_id" + "=?", new String[]{strFilter});
        if (rows == 0)
        {
            Log.i("DB_PARKS", "PARK_ID = " + strFilter + " Update ERROR");
        } else
        {
            Log.i("DB_PARKS", "PARK_ID = " + strFilter + " Update OK");
        }

    }

    public ArrayList<ObjectPark> getAllParks()
    {
        ArrayList<ObjectPark> parks = new ArrayList<ObjectPark>();
        // Only rows with owner_id 0 are returned; rows with a nonzero owner_id are reached through
        // getParksSectors with that owner value.
        String filter = "owner_id=0";
        Cursor cursor = database.query("parks",allColumns, filter, null, null, null, "position");
        // On an empty result moveToFirst leaves the cursor past the end, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            ObjectPark park = cursorToPark(cursor);
            parks.add(park);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return parks;
    }


    public ObjectPark getPark(String park_id)
    {
        String filter = "park_id=?";
        Cursor cursor = database.query("parks",allColumns, filter, new String[]{park_id}, null, null, null);
        cursor.moveToFirst();

        ObjectPark park = null;

        // If several rows share the park_id, each one overwrites park, so the last row read is
        // returned; with no match the result is null.
        while (!cursor.isAfterLast())
        {
            park = cursorToPark(cursor);

            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return park;
    }

    /**
     * Indexes follow allColumns, so index 9 ("area_sektor") feeds setArea and index 0 is the row
     * key.
     */
    private ObjectPark cursorToPark(Cursor cursor)
    {
        ObjectPark park = new ObjectPark();
        park.setId(cursor.getLong(0));
        park.setPark_id(cursor.getInt(1));
        park.setOwner_id(cursor.getInt(2));
        park.setName(cursor.getString(3));
        park.setCounter(cursor.getInt(4));
        park.setStock(cursor.getString(5));
        park.setFlag(cursor.getInt(6));
        park.setPosition(cursor.getInt(7));
        park.setGpscheck(cursor.getInt(8));
        park.setArea(cursor.getString(9));
        park.setCity_id(cursor.getInt(10));
        park.setColor(cursor.getString(11));

        return park;
    }

    public ArrayList<ObjectPark> getParksSectors(int owner_id)
    {
        ArrayList<ObjectPark> parks_sectors = new ArrayList<>();

        // owner_id is an int, so it is concatenated without quoting; for example, 5 gives
        // "owner_id=5". Rows come sorted by position.
        String filter = "owner_id" + "=" + owner_id;

        Cursor cursor = database.query("parks",allColumns, filter, null, null, null, "position");
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            ObjectPark park = cursorToPark(cursor);
            parks_sectors.add(park);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return parks_sectors;
    }

    public ArrayList<ObjectPark> getCityParks(int city_id)
    {
        ArrayList<ObjectPark> parks = new ArrayList<>();

        // Matches on city_id alone, so both owner_id 0 rows and sector rows of that city are
        // included, mixed together in position order.
        String filter = "city_id" + "=" + city_id;

        Cursor cursor = database.query("parks",allColumns, filter, null, null, null, "position");
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            ObjectPark park = cursorToPark(cursor);
            parks.add(park);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return parks;
    }


}
