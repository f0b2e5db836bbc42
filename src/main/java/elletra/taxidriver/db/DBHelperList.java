package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Uses its own file, list.db, holding the "list" message table that DataSourceList reads and
 * writes.
 */
public class DBHelperList extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "list.db";
	/**
	 * Raising the version deletes every stored message (see onUpgrade).
	 */
	private static final int DATABASE_VERSION = 1;
	static final String LOG_TAG = "DB_LIST";
	public static final String TABLE = "list";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MSG = "msg";

	public DBHelperList(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(LOG_TAG, "--- onCreate database list ---");
		db.execSQL("create table " + TABLE + " ("
				+ COLUMN_ID	+ " integer primary key autoincrement, "
				+ COLUMN_MSG + " text"
				+ ");");
	}

	/**
	 * Drops the table and recreates it empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperList.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	}
}
