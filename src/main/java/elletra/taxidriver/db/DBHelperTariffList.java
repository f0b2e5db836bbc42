/*
 * Opens tarif_list.db, a table of tariffs with a name and the same cost fields as the tarif table:
 * freekm, freewaittime, kmcost, minSpeed, posadkacost and waittimecost. It adds tid, gid, zagorod,
 * def, city_id, type_id and position. On first open SQLiteOpenHelper calls onCreate. When
 * DATABASE_VERSION is raised, onUpgrade drops the table and recreates it empty.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperTariffList extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "tarif_list.db";
	private static final int DATABASE_VERSION = 13;
	static final String LOG_TAG = "DB_TARIF_LIST";
	public static final String TABLE = "tarif_list";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";

	
	public static final String COLUMN_FREEKM = "freekm";
	public static final String COLUMN_FREEWAITTIME = "freewaittime";
	public static final String COLUMN_KMCOST = "kmcost";
	public static final String COLUMN_MIN_SPEED = "minSpeed";
	public static final String COLUMN_POSADKA_COST = "posadkacost";
	public static final String COLUMN_WAIT_TIME_COST = "waittimecost";
	public static final String COLUMN_TID = "tid";
	public static final String COLUMN_GID = "gid";
	public static final String COLUMN_ZAGOROD = "zagorod";
	public static final String COLUMN_DEFAULT = "def";
	public static final String COLUMN_CITY_ID = "city_id";
	public static final String COLUMN_TYPE_ID = "type_id";
	/**
	 * position has no uniqueness rule, and SQLite leaves rows with equal values in no fixed order
	 * under ORDER BY position.
	 */
	public static final String COLUMN_POSITION = "position";

	public DBHelperTariffList(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database tarif_list ---");
		// Money and distance fields are declared real here, while DBHelperTariffCost declares the
		// matching fields double. Both get REAL affinity, so the values read back the same way.
		db.execSQL("create table " + TABLE + " ("  		
				+ COLUMN_ID	+ " integer primary key autoincrement,"
				+ COLUMN_NAME + " text,"	
				+ COLUMN_FREEKM + " real,"
				+ COLUMN_FREEWAITTIME + " integer,"	
				+ COLUMN_KMCOST + " real,"
				+ COLUMN_MIN_SPEED + " integer,"
				+ COLUMN_POSADKA_COST + " real,"
				+ COLUMN_WAIT_TIME_COST + " real,"
				+ COLUMN_TID + " integer,"
				+ COLUMN_GID + " integer,"
				+ COLUMN_ZAGOROD + " integer,"
				+ COLUMN_DEFAULT + " integer,"
				+ COLUMN_CITY_ID + " integer,"
				+ COLUMN_TYPE_ID + " integer,"
				+ COLUMN_POSITION + " integer"		
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperTariffList.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
