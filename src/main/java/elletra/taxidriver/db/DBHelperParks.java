/*
 * Opens parks.db and creates the parks table, one row per park_id with owner_id, name, counter,
 * stock, flag, position, gpscheck, area, city_id and color. DBHelperZones declares the same
 * columns plus add_summ in a separate database file, and no key here links the two tables.
 * Upgrades go through onUpgrade, which drops the table and calls onCreate, discarding all rows.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperParks extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "parks.db";
	private static final int DATABASE_VERSION = 7;
	static final String LOG_TAG = "DB_PARKS";
	public static final String TABLE = "parks";
	/**
	 * _id is assigned by SQLite and is separate from park_id, so lookups by park id must filter on
	 * COLUMN_PARK_ID.
	 */
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_PARK_ID = "park_id";
	public static final String COLUMN_OWNER_ID = "owner_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COUNTER = "counter";
	public static final String COLUMN_STOCK = "stock";
	public static final String COLUMN_FLAG = "flag";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_GPSCHECK = "gpscheck";
	/**
	 * The constant's name and the column name differ: the column itself is area_sektor.
	 */
	public static final String COLUMN_AREA= "area_sektor";
	public static final String COLUMN_CITY_ID= "city_id";
	public static final String COLUMN_COLOR= "color";

	
	public DBHelperParks(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database parks ---");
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
				+ COLUMN_COLOR + " text"
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperParks.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
