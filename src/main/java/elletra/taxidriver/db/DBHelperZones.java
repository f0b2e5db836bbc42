/*
 * Opens zones.db with a zones table whose columns match the parks table in DBHelperParks plus
 * add_summ, kept in its own database file. SQLiteOpenHelper calls onCreate for a new file.
 * onUpgrade, reached only once DATABASE_VERSION goes above 1, drops the table and recreates it,
 * discarding all zones.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperZones extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "zones.db";
	private static final int DATABASE_VERSION = 1;
	static final String LOG_TAG = "DB_ZONES";
	public static final String TABLE = "zones";
	/**
	 * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows while the table exists.
	 * After onUpgrade drops and recreates the table, ids start again from 1.
	 */
	public static final String COLUMN_ID = "_id";

	/**
	 * The column is park_id even in the zones table, so a zone row is looked up under that name.
	 */
	public static final String COLUMN_PARK_ID = "park_id";
	public static final String COLUMN_OWNER_ID = "owner_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COUNTER = "counter";
	public static final String COLUMN_STOCK = "stock";
	public static final String COLUMN_FLAG = "flag";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_GPSCHECK = "gpscheck";
	public static final String COLUMN_AREA= "area_sektor";
	public static final String COLUMN_CITY_ID= "city_id";
	/**
	 * Declared text, so the sum is kept as a string and must be parsed before any arithmetic; in
	 * SQL ordering, '10' sorts before '9'.
	 */
	public static final String COLUMN_ADD_SUMM= "add_summ";
	public static final String COLUMN_COLOR= "color";

	
	public DBHelperZones(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database zones ---");
		db.execSQL("create table " + TABLE + " (" 
				+ COLUMN_ID	+ " integer primary key autoincrement, " 
				+ COLUMN_PARK_ID + " integer, " 
				+ COLUMN_OWNER_ID + " text, " 
				+ COLUMN_NAME + " text, " 
				+ COLUMN_COUNTER + " integer, "
				+ COLUMN_STOCK + " text, "
				+ COLUMN_FLAG + " integer, " 
				+ COLUMN_POSITION + " integer, " 
				+ COLUMN_GPSCHECK + " integer, " 		
				+ COLUMN_AREA + " text, " 
				+ COLUMN_CITY_ID + " integer, "
				+ COLUMN_ADD_SUMM + " text, "
				+ COLUMN_COLOR + " text"
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperZones.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
