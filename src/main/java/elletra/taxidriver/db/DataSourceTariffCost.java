/*
 * Stores per-park tariff cost rows in the "tarif" table and maps them to ObjectTarifCost. open()
 * must run first to set the database field. getAllCostByTarif reads every row of one tariff and
 * then adjusts each object with the active entries of the shared VarApplication.add_tariffs list.
 * An entry's fixed cost is added to the posadka cost, and its percent raises the posadka, km and
 * wait-time costs. The adjustments exist only in the returned objects; the stored rows keep their
 * original values.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectTarifCost;

import java.util.ArrayList;
import java.util.List;

public class DataSourceTariffCost
{
    private DBHelperTariffCost dbHelper;
    private SQLiteDatabase database;

    /**
     * Order must match the indexes used in cursorToTarif; "def" is read at index 10.
     */
    private String[] allColumns = {"_id",
            "tariff_id",
            "park_id",
            "freekm",
            "freewaittime",
            "kmcost",
            "minSpeed",
            "posadkacost",
            "waittimecost",
            "waittimeout",
            "def"};


    public DataSourceTariffCost(Context context)
    {
        dbHelper = new DBHelperTariffCost(context);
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
    public ObjectTarifCost createTarif(ObjectTarifCost tarif)
    {

        ContentValues values = new ContentValues();

        // The caller's id is written into the key column. The row id returned by insert is then
        // used to read the row back.
        values.put("_id", tarif.getId());
        values.put("tariff_id", tarif.getTariff_id());
        values.put("park_id", tarif.getPark_id());
        values.put("freekm", tarif.getFree_km());
        values.put("freewaittime", tarif.getFree_wait_time());
        values.put("kmcost", tarif.getKm_cost());
        values.put("minSpeed", tarif.getMin_speed());
        values.put("posadkacost", tarif.getPosadka_cost());
        values.put("waittimecost", tarif.getWait_time_cost());
        values.put("waittimeout", tarif.getWait_timeout());
        values.put("def", tarif.getDef());

        long insertId = database.insert("tarif", null,
                values);
        Cursor cursor = database.query("tarif",
                allColumns, "_id" + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ObjectTarifCost newTarif = cursorToTarif(cursor);
        cursor.close();

        return newTarif;
    }

    public void deleteTarif(int id)
    {
        VarApplication.log_tar("DS --> Tarif deleted with id: " + id);
        // Deletes by _id; the int is concatenated into the clause.
        database.delete("tarif", "_id"
                + " = " + id, null);
    }

    public void deleteAllTarifs()
    {
        VarApplication.log_tar("DS --> DELETE ALL TARIFFS");
        try
        {
            // Clears the whole table. Exceptions are printed and swallowed, so a failed clear is
            // not reported to the caller.
            database.execSQL("DELETE FROM " + "tarif");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The free km and the three cost columns are read as doubles; the time, speed, timeout and def
     * columns are read as ints.
     */
    private ObjectTarifCost cursorToTarif(Cursor cursor)
    {
        ObjectTarifCost tarif = new ObjectTarifCost();
        tarif.setId(cursor.getInt(0));
        tarif.setTariff_id(cursor.getInt(1));
        tarif.setPark_id(cursor.getInt(2));
        tarif.setFree_km(cursor.getDouble(3));
        tarif.setFree_wait_time(cursor.getInt(4));
        tarif.setKm_cost(cursor.getDouble(5));
        tarif.setMin_speed(cursor.getInt(6));
        tarif.setPosadka_cost(cursor.getDouble(7));
        tarif.setWait_time_cost(cursor.getDouble(8));
        tarif.setWait_timeout(cursor.getInt(9));
        tarif.setDef(cursor.getInt(10));
        return tarif;
    }

    public List<ObjectTarifCost> getAllCostByTarif(int tarif_id)
    {
        List<ObjectTarifCost> tariffs = new ArrayList<>();

        VarApplication.log_tar("DS --> getAllCostByTarif("+tarif_id+")");

        // The ORDER BY is carried inside the selection string because query() gets null for
        // orderBy. For example, 3 gives "tariff_id=3 ORDER BY park_id DESC", so the highest
        // park_id comes first.
        String filter = "tariff_id" + "=" + tarif_id + " ORDER BY " + "park_id" + " DESC";
        Cursor cursor = database.query("tarif",
                allColumns, filter, null,
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            ObjectTarifCost tarif = cursorToTarif(cursor);

            // --------------------------------------------------------------------
            // Применяем доп. тарифы, если они есть
            if(VarApplication.add_tariffs != null && VarApplication.add_tariffs.size()>0)
            {
                // Every active entry with the same tariff_id is applied, in list order, so several
                // matches build on one another. Within one entry the fixed cost is added before
                // the percent, so the percent also raises that added amount. For example, posadka
                // 100 with an entry of cost 100 and percent 10 becomes 200 and then 200 + 2*10 =
                // 220.
                for (int i=0;i<VarApplication.add_tariffs.size(); i++)
                {
                    // Если доп. тариф относится к этому тарифу и он включен
                    if(VarApplication.add_tariffs.get(i).getTariff_id()== tarif.getTariff_id() && VarApplication.add_tariffs.get(i).get_active())
                    {
                        // Добавляем фиксированную сумму к посадочной стоимости
                        if(VarApplication.add_tariffs.get(i).getCost()>0){ tarif.setPosadka_cost(tarif.getPosadka_cost() + VarApplication.add_tariffs.get(i).getCost()); }

                        // Добавляем процент к стоимости счетчиков
                        if(VarApplication.add_tariffs.get(i).getPercent()>0)
                        {
                            // Each cost grows by percent/100 of its current value; for example,
                            // posadka 100 and percent 10 gives 110.
                            tarif.setPosadka_cost(tarif.getPosadka_cost() + (tarif.getPosadka_cost()/100)*VarApplication.add_tariffs.get(i).getPercent());
                            tarif.setKm_cost(tarif.getKm_cost() + (tarif.getKm_cost()/100)*VarApplication.add_tariffs.get(i).getPercent());
                            // Only the three costs change. Free km, free wait time, min speed,
                            // wait timeout and def keep their stored values.
                            tarif.setWait_time_cost(tarif.getWait_time_cost() + (tarif.getWait_time_cost()/100)*VarApplication.add_tariffs.get(i).getPercent());
                        }
                    }
                }
            }
            // --------------------------------------------------------------------

            tariffs.add(tarif);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        return tariffs;
    }

    public ObjectTarifCost getTarif(String id)
    {
        // The id "0" returns null without a query.
        if(id.equals("0")){ return null;}

        VarApplication.log_tar("getTarif: " + id);

        ObjectTarifCost tarif = null;

        String filter = "_id" + "=?";
        Cursor cursor = database.query("tarif",	allColumns, filter, new String[]{id}, null, null, null);
        cursor.moveToFirst();

        // The last row matching the _id wins; null when none matches.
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
