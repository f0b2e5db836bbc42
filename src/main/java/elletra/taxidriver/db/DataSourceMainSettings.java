/*
 * Keeps key/value settings in the "mainsettings" table and mirrors them in the shared map
 * VarApplication.conf. loadAll replaces the map with the table's contents, and the getConf
 * overloads then read only from the map. A missing key is written with its default to both the
 * table and the map through saveStr. All values are stored as text and parsed on read. open() must
 * precede saveStr, loadAll or any getConf that finds a missing key, and loadAll must run first for
 * the map to reflect the table.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectSetting;

public class DataSourceMainSettings {
	private SQLiteDatabase database;
	private DBHelperMainSettings dbHelper;

	public DataSourceMainSettings(Context context) {
		dbHelper = new DBHelperMainSettings(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the cached text when the key is present. Otherwise it stores defaultValue in the
	 * table and the map and returns it, so later calls find the key.
	 */
	public String getConf(String key, String defaultValue)
	{
		String res = "";
		if(VarApplication.conf.containsKey(key))
		{
			res = VarApplication.conf.get(key);
		}
		else
		{
			// заносим в БД
			saveStr(key, defaultValue);
			VarApplication.log("Not found key in config: " + key);
			res = defaultValue;
		}
		return res;
	}

	/**
	 * A present but unparsable value returns defaultValue without rewriting the stored text, so
	 * the same fallback repeats on every call. A missing key is saved through saveStr(String,
	 * int), for example 5 as "5".
	 */
	public int getConf(String key, int defaultValue)
	{
		int res = 0;
		if(VarApplication.conf.containsKey(key))
		{
			try {
				// Integer.parseInt rejects text such as "5.0" or " 5" with a
				// NumberFormatException, which the catch below turns into defaultValue.
				res = Integer.parseInt(VarApplication.conf.get(key));
				return res;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				res = defaultValue;
			}
		}
		else
		{
			// заносим в БД
			saveStr(key, defaultValue);
			res = defaultValue;
		}
		VarApplication.log("Not found key in config: " + key);
		return res;
	}

	public double getConf(String key, double defaultValue)
	{
		double res = 0.0;
		if(VarApplication.conf.containsKey(key))
		{
			try {
				// Double.parseDouble rejects a comma decimal such as "1,5", which then falls back
				// to defaultValue.
				res = Double.parseDouble(VarApplication.conf.get(key));
				return res;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				res = defaultValue;
			}
		}
		else
		{
			// заносим в БД
			saveStr(key, defaultValue);
			res = defaultValue;
		}
		VarApplication.log("Not found key in config: " + key);
		return res;
	}

	/**
	 * No float overload of saveStr exists, so a missing key's default widens to double and is
	 * stored through Double.toString. For example, 0.1f is saved as "0.10000000149011612", which
	 * Float.parseFloat later reads back as 0.1f.
	 */
	public float getConf(String key, float defaultValue)
	{
		float res = 0.0f;
		if(VarApplication.conf.containsKey(key))
		{
			try {
				res = Float.parseFloat(VarApplication.conf.get(key));
				return res;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				res = defaultValue;
			}
		}
		else
		{
			// заносим в БД
			saveStr(key, defaultValue);
			res = defaultValue;
		}
		VarApplication.log("Not found key in config: " + key);
		return res;
	}

	public boolean getConf(String key, boolean defaultValue)
	{
		boolean res = false;
		if(VarApplication.conf.containsKey(key))
		{
			try {
				// Boolean.parseBoolean never throws. "true" in any letter case gives true, and any
				// other text, including "1" or "yes", gives false.
				res = Boolean.parseBoolean(VarApplication.conf.get(key));
				return res;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				res = defaultValue;
			}
		}
		else
		{
			// заносим в БД
			saveStr(key, defaultValue);
			res = defaultValue;
		}
		VarApplication.log("Not found key in config: " + key);
		return res;
	}

	/**
	 * Writes only to the in-memory map, never to the table, and returns true whatever the key.
	 */
	public boolean setConfValue(String key, String value)
	{
		if(VarApplication.conf.containsKey(key)) {
			VarApplication.conf.put(key, value);
		}
		else
		{
			VarApplication.conf.put(key, value);
		}
		return true;
	}

	/**
	 * Updates the row with this _key and inserts a new row only when the update changed nothing,
	 * then mirrors the value into the map.
	 */
	public void saveStr(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		int updated = database.update("mainsettings", values, "_key=?", new String[]{key});
		if (updated == 0) {
			// _key is added only at this point because the update had already matched rows by it
			// in its WHERE clause.
			values.put("_key", key);
			database.insert("mainsettings", null, values);
		}
		// добавляяем и конфиг
		setConfValue(key, value);
	}

	/**
	 * value must not be null, because Boolean.toString(boolean) unboxes it.
	 */
	public void saveStr(String key, Boolean value) {
		ContentValues values = new ContentValues();
		values.put("value", Boolean.toString(value));
		int updated = database.update("mainsettings", values, "_key=?", new String[]{key});
		if (updated == 0) {
			values.put("_key", key);
			database.insert("mainsettings", null, values);
		}
		// добавляяем и конфиг
		setConfValue(key, Boolean.toString(value));
	}

	public void saveStr(String key, double value) {
		ContentValues values = new ContentValues();
		values.put("value", Double.toString(value));
		int updated = database.update("mainsettings", values, "_key=?", new String[]{key});
		if (updated == 0) {
			values.put("_key", key);
			database.insert("mainsettings", null, values);
		}
		// добавляяем и конфиг
		setConfValue(key, Double.toString(value));
	}

	public void saveStr(String key, int value) {
		ContentValues values = new ContentValues();
		values.put("value", Integer.toString(value));
		int updated = database.update("mainsettings", values, "_key=?", new String[]{key});
		if (updated == 0) {
			values.put("_key", key);
			database.insert("mainsettings", null, values);
		}
		// добавляяем и конфиг
		setConfValue(key, Integer.toString(value));
	}

	/**
	 * Clears the map first so keys no longer in the table do not linger. Each row's key and value
	 * then come from columns 1 and 2. Returns a readable dump with one "column0. key = value" line
	 * per row, each ending in CRLF, for example "3. theme = dark\r\n". An empty table gives "".
	 */
	public String loadAll(){
		VarApplication.log("DataSourceMainSettings: loadAll()");
		VarApplication.conf.clear();
		String settings = "";
		ObjectSetting res;
		Cursor c = database.rawQuery("select * from mainsettings", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			res = cursorToSetting(c);
			VarApplication.conf.put(res.getKey(), res.getValue());
			settings += c.getString(0) + ". " + c.getString(1) + " = " + c.getString(2) + "\r\n";
			c.moveToNext();
		}
		c.close();
		return settings;
	}

	/**
	 * Reads the key from column 1 and the value from column 2, so the table's column order must
	 * keep them there.
	 */
	private ObjectSetting cursorToSetting(Cursor cursor) {
		ObjectSetting res = new ObjectSetting("","");
		res.setKey(cursor.getString(1));
		res.setValue(cursor.getString(2));
		return res;
	}

	/**
	 * Empties only the table; the map keeps its entries until the next loadAll. Errors are printed
	 * and swallowed.
	 */
	public void deleteAll() {
		VarApplication.log("--- DELETE ALL SETS");
		try {
			database.execSQL("DELETE FROM mainsettings");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
