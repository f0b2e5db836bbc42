/*
 * Opens objects.db, a table whose rows hold an integer object_id, a list string, a JSON string and
 * a change date string. SQLiteOpenHelper calls onCreate when the file is new and onUpgrade when
 * DATABASE_VERSION is above the stored one. The upgrade drops the table and rebuilds it, so all
 * rows are discarded.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import elletra.taxidriver.main.VarApplication;

public class DBHelperObject extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "objects.db";
	private static final int DATABASE_VERSION = 2;
	public static final String TABLE = "objects";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_OBJECT_ID = "object_id";
	public static final String COLUMN_LIST = "_list";
	/**
	 * The JSON is held as plain text; SQLite does not check that it parses.
	 */
	public static final String COLUMN_JSON = "_json";
	public static final String COLUMN_DATE = "changedate";

	
	public DBHelperObject(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Creation is reported through VarApplication.log, while onUpgrade below writes to Log
		// directly.
		VarApplication.log("--- onCreate database objects ---");
		db.execSQL("create table " + TABLE +" ("  
				+ COLUMN_ID	+ " integer primary key autoincrement, "
				+ COLUMN_OBJECT_ID + " integer, " 
				+ COLUMN_LIST + " text, "
				+ COLUMN_JSON + " text, "
				+ COLUMN_DATE + " text"
				+ ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperObject.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
