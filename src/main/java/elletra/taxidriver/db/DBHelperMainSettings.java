/*
 * Opens mainsettings.db with one key-value table made of _id, _key and value. No column constants
 * are declared here, so other code must use these literal names. onUpgrade drops and recreates the
 * table, so every stored setting is lost when DATABASE_VERSION rises.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperMainSettings extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "mainsettings.db";
	private static final int DATABASE_VERSION = 1;
	static final String LOG_TAG = "Elletra";
	public static final String TABLE = "mainsettings";

	
	public DBHelperMainSettings(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database mainsettings ---");
		// Nothing in this schema makes _key unique, so two rows can hold the same key and a lookup
		// may return more than one row.
		db.execSQL("create table " + TABLE +" ("  
				+ "_id integer primary key autoincrement, "
				+ "_key text, " 
				+ "value text"
				+ ");");
		

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperMainSettings.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
