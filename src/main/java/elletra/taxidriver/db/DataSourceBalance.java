/*
 * Stores balance movements (plus, minus, amounts before and after, datetime, comment), linked to
 * orders and cars, in the "balance" table through DBHelperBalance. open() has to come first
 * because it sets the database field. Rows carry caller-supplied ids, and lookups, deletions and
 * listing all key on that _id. cursorToorder maps rows by column position, following allColumns.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectBalance;

import java.util.ArrayList;
import java.util.List;

public class DataSourceBalance {

	// Database fields
	private SQLiteDatabase database;
	private DBHelperBalance dbHelper;
	/**
	 * cursorToorder reads these columns by index 0 to 8, so this order and those indices must
	 * change together.
	 */
	private String[] allColumns = { "_id", "order_id", "car_id", "_plus", "_minus", "_before", "_after", "_datetime", "comment" };

	public DataSourceBalance(Context context) {
		dbHelper = new DBHelperBalance(context);
	}

	public void open() throws SQLException {
		// All other methods use the database field set here, so open() must be called before them.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The caller supplies _id as well. The stored row is read back by that _id.
	 */
	public ObjectBalance createbalance(ObjectBalance adres) {
		ContentValues values = new ContentValues();
		values.put("_id", adres.getId());
		values.put("order_id", adres.getOrder_id());
		values.put("car_id", adres.getCar_id());
		values.put("_plus", adres.getPlus());
		values.put("_minus", adres.getMinus());
		values.put("_before", adres.getBefore());
		values.put("_after", adres.getAfter());
		values.put("_datetime", adres.getDatetime());
		values.put("comment", adres.getComment());

		// The insert result is ignored. The row is then read back by the supplied _id, so if a row
		// with that id already exists, the stored row is returned rather than the new values.
		database.insert("balance", null, values);

		Cursor cursor = database.query("balance", allColumns, "_id = ?", new String[]{String.valueOf(adres.getId())}, null, null, null);
		cursor.moveToFirst();
		ObjectBalance newadres = cursorToorder(cursor);
		cursor.close();
		return newadres;
	}

	public void deleteorder(int adres_id) {
		Log.i("DB_BALANCE", "adres deleted with id: " + adres_id);
		// Despite its name, this removes the balance row whose _id equals the given int.
		database.delete("balance", "_id = " + adres_id, null);
	}

	public void deleteAllbalance() {
		Log.i("DB_BALANCE", "DELETE ALL balanceFS");
		try {
			// Any exception is only printed, so the caller gets no sign that the table was not
			// cleared.
			database.execSQL("DELETE FROM balance");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ObjectBalance cursorToorder(Cursor cursor) {
		ObjectBalance adres = new ObjectBalance();

		adres.setId(cursor.getLong(0));
		adres.setOrder_id(cursor.getString(1));
		adres.setCar_id(cursor.getString(2));
		adres.setPlus(cursor.getString(3));
		adres.setMinus(cursor.getString(4));
		adres.setBefore(cursor.getString(5));
		adres.setAfter(cursor.getString(6));
		adres.setDatetime(cursor.getString(7));
		adres.setComment(cursor.getString(8));

		return adres;
	}

	public List<ObjectBalance> getAllbalance() {
		List<ObjectBalance> tables = new ArrayList<ObjectBalance>();

		// Sorting by descending _id puts the highest id first. For example, ids 5, 9 and 7 come
		// back as 9, 7, 5.
		Cursor cursor = database.query("balance", allColumns, null, null, null, null, "_id DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ObjectBalance order = cursorToorder(cursor);
			tables.add(order);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return tables;
	}

	public ObjectBalance getbalance(String _id) {
		ObjectBalance order = null;
		Cursor cursor = database.query("balance", allColumns, "_id=?", new String[] { _id }, null, null, null);
		cursor.moveToFirst();
		// The loop walks every match and keeps the last one. With no match the method returns
		// null.
		while (!cursor.isAfterLast()) {
			order = cursorToorder(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return order;
	}
}
