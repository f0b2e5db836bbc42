/*
 * Opens tarif_add.db, a table of rows each linked to a tariff by tarif_id, with a name, start and
 * end time strings, a cost and a percent. SQLiteOpenHelper runs onCreate for a new file and
 * onUpgrade when DATABASE_VERSION exceeds the stored version. The upgrade drops the table and
 * recreates it, so all rows are lost.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import elletra.taxidriver.main.VarApplication;

/**
 * Package-private, so only classes in elletra.taxidriver.db can open tarif_add.db.
 */
class DBHelperTariffAdd extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "tarif_add.db";
	private static final int DATABASE_VERSION = 13;
	public static final String TABLE = "tarif_add";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "_name";
	public static final String COLUMN_TARIF_ID = "tarif_id";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_PERCENT = "percent";
	
	public DBHelperTariffAdd(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		VarApplication.log("--- onCreate database tarif_add ---");
		// Under SQLite's affinity rules the type name double gets REAL affinity, so cost is kept
		// as a floating value, and percent, declared integer, gets INTEGER affinity.
		db.execSQL("create table " + TABLE + " ("  		
				+ COLUMN_ID	+ " integer primary key autoincrement,"
				+ COLUMN_NAME + " string,"
				+ COLUMN_TARIF_ID + " integer,"	
				+ COLUMN_START_TIME + " string,"		
				+ COLUMN_END_TIME + " string,"		
				+ COLUMN_COST + " double,"			
				+ COLUMN_PERCENT + " integer"
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperTariffAdd.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
