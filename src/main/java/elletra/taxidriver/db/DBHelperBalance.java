/*
 * Opens balance.db with one table of rows keyed by order_id and car_id strings, holding plus,
 * minus, before and after values, a datetime and a comment. SQLiteOpenHelper runs onCreate on
 * first open and onUpgrade when DATABASE_VERSION rises. The upgrade drops and recreates the table,
 * discarding all rows.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperBalance extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "balance.db";
	private static final int DATABASE_VERSION = 5;
	static final String LOG_TAG = "DB_BALANCE";
	public static final String TABLE = "balance";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_ORDER_ID = "order_id";
	public static final String COLUMN_CAR_ID = "car_id";
	public static final String COLUMN_BEFORE = "_before";
	public static final String COLUMN_AFTER = "_after";
	public static final String COLUMN_PLUS = "_plus";
	public static final String COLUMN_MINUS = "_minus";
	public static final String COLUMN_DATATIME = "_datetime";
	public static final String COLUMN_COMMENT = "comment";

	
	public DBHelperBalance(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database balance ---");
		// Every value column is declared text, so SQLite keeps the amounts as strings. Any SQL
		// comparison or ORDER BY on them works on the strings, where '10' sorts before '9'; parse
		// them in code before doing arithmetic.
		db.execSQL("create table " + TABLE + " ("  
				+ COLUMN_ID	+ " integer primary key autoincrement,"
				+ COLUMN_ORDER_ID + " text," 
				+ COLUMN_CAR_ID + " text,"
				+ COLUMN_PLUS + " text,"
				+ COLUMN_MINUS + " text,"
				+ COLUMN_BEFORE + " text,"
				+ COLUMN_AFTER + " text,"
				+ COLUMN_DATATIME + " text,"
				+ COLUMN_COMMENT	+ " text"
				+ ");");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperBalance.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
