/*
 * Opens tarif.db, whose table holds cost rows keyed by tariff_id, with freekm, freewaittime,
 * kmcost, minSpeed, posadkacost, waittimecost, park_id, waittimeout and def. Both creation and
 * upgrade are reported through VarApplication.log_tar rather than Log. The upgrade drops the table
 * and calls onCreate, so all rows are lost when DATABASE_VERSION rises.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import elletra.taxidriver.main.VarApplication;

/**
 * Has no access modifier, so only classes in elletra.taxidriver.db can construct it.
 */
class DBHelperTariffCost extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "tarif.db";
	private static final int DATABASE_VERSION = 13;
	static final String LOG_TAG = "DB_TARIF";
	public static final String TABLE = "tarif";
	public static final String COLUMN_ID = "_id";
	/**
	 * The column here is tariff_id, while DBHelperTariffAdd uses tarif_id with one f, so code
	 * matching rows across the two must use each class's own constant.
	 */
	public static final String COLUMN_TARIFF_ID = "tariff_id";
	public static final String COLUMN_FREEKM = "freekm";
	public static final String COLUMN_FREEWAITTIME = "freewaittime";
	public static final String COLUMN_KMCOST = "kmcost";
	public static final String COLUMN_MIN_SPEED = "minSpeed";
	public static final String COLUMN_POSADKA_COST = "posadkacost";
	public static final String COLUMN_WAIT_TIME_COST = "waittimecost";
	public static final String COLUMN_PARK_ID = "park_id";
	public static final String COLUMN_WAIT_TIMEOUT = "waittimeout";
	public static final String COLUMN_DEF = "def";

	
	public DBHelperTariffCost(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The same create path runs on first open and again at the end of onUpgrade, so this
		// message also appears after every upgrade.
		VarApplication.log_tar("--- onCreate database tarif ---");
		db.execSQL("create table " + TABLE + " ("  		
				+ COLUMN_ID	+ " integer primary key autoincrement,"
				+ COLUMN_TARIFF_ID + " integer,"
				+ COLUMN_FREEKM + " double,"
				+ COLUMN_FREEWAITTIME + " integer,"	
				+ COLUMN_KMCOST + " double,"
				+ COLUMN_MIN_SPEED + " integer,"
				+ COLUMN_POSADKA_COST + " double,"
				+ COLUMN_WAIT_TIME_COST + " double,"
				+ COLUMN_PARK_ID + " integer,"
				+ COLUMN_WAIT_TIMEOUT + " integer,"	
				+ COLUMN_DEF + " integer"
				
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    VarApplication.log_tar("Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
