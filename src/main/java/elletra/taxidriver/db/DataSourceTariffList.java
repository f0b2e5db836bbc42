/*
 * Keeps the tariff list in the "tarif_list" table and maps rows to ObjectTarif. open() must be
 * called first, as it alone sets the database field. Rows are written with an explicit _id and
 * read back through cursorToTarif by column position. getAllTarif returns every row ordered by the
 * position column, while getTarif looks a row up by the tid column rather than by the _id key.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectTarif;

import java.util.ArrayList;

public class DataSourceTariffList
{
    private DBHelperTariffList dbHelper;
    private SQLiteDatabase database;

    /**
     * Fifteen columns, read by cursorToTarif at indexes 0 to 14 in this order; a change here must
     * be mirrored there.
     */
    private String[] allColumns = {"_id",
            "name",
            "freekm",
            "freewaittime",
            "kmcost",
            "minSpeed",
            "posadkacost",
            "waittimecost",
            "tid",
            "gid",
            "zagorod",
            "def",
            "city_id",
            "type_id",
            "position"};

    public DataSourceTariffList(Context context)
    {
        dbHelper = new DBHelperTariffList(context);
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


    // добавление Tarif
    public ObjectTarif createTarif(ObjectTarif tarif)
    {
        ContentValues values = new ContentValues();
        // The key comes from the object. The row id returned by insert is then used to read the
        // stored row back.
        values.put("_id", tarif.getId());
        values.put("name", tarif.getName());
        values.put("freekm", tarif.getFree_km());
        values.put("freewaittime", tarif.getFree_wait_time());
        values.put("kmcost", tarif.getKm_cost());
        values.put("minSpeed", tarif.getMin_speed());
        values.put("posadkacost", tarif.getPosadka_cost());
        values.put("waittimecost", tarif.getWait_time_cost());
        // tid is filled from getTarif_id and gid from getGroup_id; getTarif later matches on tid,
        // not on _id.
        values.put("tid", tarif.getTarif_id());
        values.put("gid", tarif.getGroup_id());
        values.put("zagorod", tarif.getZagorod());
        values.put("def", tarif.getDef());
        values.put("city_id", tarif.getCity_id());
        values.put("type_id", tarif.getType_id());
        values.put("position", tarif.getPosition());

        long insertId = database.insert("tarif_list", null,
                values);
        Cursor cursor = database.query("tarif_list",
                allColumns, "_id" + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ObjectTarif newTarif = cursorToTarif(cursor);
        cursor.close();
        return newTarif;
    }

    public void deleteTarif(int id)
    {
        Log.i("DB_TARIF_LIST", "Tarif deleted with id: " + id);
        // Deletes by the _id key, not by tid, so the argument is the row key.
        database.delete("tarif_list", "_id"
                + " = " + id, null);
    }

    public void deleteAllTarifs()
    {
        Log.i("DB_TARIF_LIST", "DELETE ALL TARIFFS");
        try
        {
            // Clears the table. Exceptions are printed and swallowed, so the caller cannot tell
            // whether the rows were removed.
            database.execSQL("DELETE FROM " + "tarif_list");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The free km and cost columns are read with getFloat, so they come back at float precision.
     * The remaining numeric columns are read as ints, except the long _id.
     */
    private ObjectTarif cursorToTarif(Cursor cursor)
    {
        ObjectTarif tarif = new ObjectTarif();
        tarif.setId(cursor.getLong(0));
        tarif.setName(cursor.getString(1));
        tarif.setFree_km(cursor.getFloat(2));
        tarif.setFree_wait_time(cursor.getInt(3));
        tarif.setKm_cost(cursor.getFloat(4));
        tarif.setMin_speed(cursor.getInt(5));
        tarif.setPosadka_cost(cursor.getFloat(6));
        tarif.setWait_time_cost(cursor.getFloat(7));
        tarif.setTarif_id(cursor.getInt(8));
        tarif.setGroup_id(cursor.getInt(9));
        tarif.setZagorod(cursor.getInt(10));
        tarif.setDef(cursor.getInt(11));
        tarif.setCity_id(cursor.getInt(12));
        tarif.setType_id(cursor.getInt(13));
        tarif.setPosition(cursor.getInt(14));

        return tarif;
    }

    public ArrayList<ObjectTarif> getAllTarif()
    {
        ArrayList<ObjectTarif> tariffs = new ArrayList<ObjectTarif>();

        // Rows are sorted by the position column; an empty table yields an empty list.
        Cursor cursor = database.query("tarif_list", allColumns, null, null, null, null, "position");

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            ObjectTarif tarif = cursorToTarif(cursor);
            tariffs.add(tarif);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return tariffs;
    }

    public ObjectTarif getTarif(int id)
    {
        ObjectTarif rec = null;

        // The int is turned into the string selection argument and matched against tid; for
        // example, getTarif(7) finds the row whose tid is 7.
        String tarif_id = String.valueOf(id);

        String filter = "tid" + "=?";
        Cursor cursor = database.query("tarif_list",	allColumns, filter, new String[]{tarif_id}, null, null, null);
        cursor.moveToFirst();

        // If several rows share the tid, the last one read is returned; with no match, null.
        while (!cursor.isAfterLast())
        {
            rec = cursorToTarif(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return rec;
    }
}
