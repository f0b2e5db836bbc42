/*
 * Opens accounts.db and defines its single accounts table, with column names published as
 * constants for other code to build queries and rows from. Android's SQLiteOpenHelper calls
 * onCreate the first time the database is opened and no file exists. It calls onUpgrade when the
 * stored version is below DATABASE_VERSION. The upgrade here drops the table and rebuilds it
 * through onCreate, so every stored account is lost whenever the version is raised.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperAccounts extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "accounts.db";
	/**
	 * onCreate runs only for a new file, so a change to the create statement reaches existing
	 * installs through this helper only after this is raised, and that raise wipes the table.
	 * Lowering it makes opening fail, because the default onDowngrade of SQLiteOpenHelper throws.
	 */
	private static final int DATABASE_VERSION = 6;
	static final String LOG_TAG = "DB_ACCOUNT";
	public static final String TABLE = "accounts";
	/**
	 * Named _id because Android cursor adapters look up a column by that exact name.
	 */
	public static final String COLUMN_ID = "_id";
		
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_VALUTA = "valuta";
	public static final String COLUMN_BALANCE = "balance";
	public static final String COLUMN_IP = "ip";
	public static final String COLUMN_PORT = "port";
	public static final String COLUMN_LASTLOGIN = "lastlogin";
	public static final String COLUMN_LOGIN = "login";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_TARIFGROUP = "tarifgroup";
	public static final String COLUMN_TARIF = "tarif";
	public static final String COLUMN_RATING = "rating";
	public static final String COLUMN_DRIVER = "driver";
	public static final String COLUMN_CARID = "carid";
	public static final String COLUMN_COUNTRY = "country";
	/**
	 * The column is called def rather than default, which is a reserved word in SQL.
	 */
	public static final String COLUMN_DEFAULT = "def";

	
	public DBHelperAccounts(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database accounts ---");
		db.execSQL("create table " + TABLE + " (" + COLUMN_ID	+ " integer primary key autoincrement, " 
				+ COLUMN_TITLE	+	" text, " 
				+ COLUMN_NAME	+  " text, " 
				+ COLUMN_PHONE	+  " text, " 
				+ COLUMN_EMAIL	+	" text, " 
				+ COLUMN_VALUTA	+	" text, " 
				+ COLUMN_LOGIN	+	" text, " 
				+ COLUMN_PASSWORD	+	" text, " 
				+ COLUMN_CITY	+ " text, "
				+ COLUMN_TARIFGROUP+ " integer, "
				+ COLUMN_TARIF + " integer, "
				+ COLUMN_BALANCE	+	" text, " 
				+ COLUMN_RATING + " text, "
				+ COLUMN_IP + " text, "
				+ COLUMN_PORT + " integer, "
				+ COLUMN_LASTLOGIN + " text, "
				+ COLUMN_DRIVER + " integer, "
				+ COLUMN_CARID + " integer, "
				+ COLUMN_DEFAULT + " integer, "
				+ COLUMN_COUNTRY + " text);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperAccounts.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
