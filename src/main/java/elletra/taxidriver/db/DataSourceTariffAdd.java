/*
 * Stores extra tariff records in the "tarif_add" table and maps them to ObjectTarifAdd. open() has
 * to come first, since the database field is set only there. Unlike the parks table, create writes
 * the caller's _id into the key column, and reads return rows through cursorToTarif by column
 * position. Lookups by id and the full listing share that mapping, and a string id of "0" is
 * answered with null without touching the database.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectTarifAdd;

import java.util.ArrayList;

public class DataSourceTariffAdd
{
    private DBHelperTariffAdd dbHelper;
    private SQLiteDatabase database;

    private String[] allColumns = {"_id",
            "_name",
            "tarif_id",
            "start_time",
            "end_time",
            "cost",
            "percent"};

    public DataSourceTariffAdd(Context context)
    {
        dbHelper = new DBHelperTariffAdd(context);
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
    public ObjectTarifAdd create(ObjectTarifAdd tarif)
    {
        ContentValues values = new ContentValues();
        // The key comes from the object. The row id returned by insert is then used to read the
        // stored row back.
        values.put("_id", tarif.get_id());
        // The "_name" column is filled from getDescritption and read back into setDescritption.
        values.put("_name", tarif.getDescritption());
        values.put("tarif_id", tarif.getTariff_id());
        values.put("start_time", tarif.getStart_time());
        values.put("end_time", tarif.getEnd_time());
        values.put("cost", tarif.getCost());
        values.put("percent", tarif.getPercent());

        long insertId = database.insert("tarif_add", null,
                values);
        Cursor cursor = database.query("tarif_add",
                allColumns, "_id" + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ObjectTarifAdd newTarif = cursorToTarif(cursor);
        cursor.close();
        return newTarif;
    }

    public void deleteTarif(int id)
    {
        VarApplication.log("Tarif deleted with id: " + id);
        // Deletes by _id; the int is concatenated into the clause, for example "_id = 4".
        database.delete("tarif_add", "_id"
                + " = " + id, null);
    }

    public void deleteAllTarifs()
    {
        VarApplication.log("DELETE ALL TARIFFS");
        try
        {
            // Removes every row. Any exception is printed and swallowed, so the caller gets no
            // signal that the table was not cleared.
            database.execSQL("DELETE FROM " + "tarif_add");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Indexes follow allColumns: cost is read as a double and percent as an int.
     */
    private ObjectTarifAdd cursorToTarif(Cursor cursor)
    {
        ObjectTarifAdd tarif = new ObjectTarifAdd();
        tarif.set_id(cursor.getInt(0));
        tarif.setDescritption(cursor.getString(1));
        tarif.setTariff_id(cursor.getInt(2));
        tarif.setStart_time(cursor.getString(3));
        tarif.setEnd_time(cursor.getString(4));
        tarif.setCost(cursor.getDouble(5));
        tarif.setPercent(cursor.getInt(6));
        return tarif;
    }


    public ArrayList<ObjectTarifAdd> getAllAddTarif()
    {
        ArrayList<ObjectTarifAdd> tariffs = new ArrayList<ObjectTarifAdd>();

        // No selection or order is given, so every row is returned in whatever order SQLite
        // yields.
        Cursor cursor = database.query("tarif_add", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            ObjectTarifAdd tarif = cursorToTarif(cursor);
            tariffs.add(tarif);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return tariffs;
    }

    public ObjectTarifAdd getTarif(String id)
    {
        // The id "0" returns null without a query, the same result as an id with no row.
        if(id.equals("0")){ return null;}

        VarApplication.log("getTarif: " + id);

        ObjectTarifAdd tarif = null;

        String filter = "_id" + "=?";
        Cursor cursor = database.query("tarif_add",	allColumns, filter, new String[]{id}, null, null, null);
        cursor.moveToFirst();

        // The last matching row wins; with none, null is returned.
        while (!cursor.isAfterLast())
        {
            tarif = cursorToTarif(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return tarif;
    }
}
