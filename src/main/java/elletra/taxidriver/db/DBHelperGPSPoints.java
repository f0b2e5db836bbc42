/*
 * Opens gpspoints.db and creates the tracker table of position samples: a track id, la and lo as
 * text, alt, speed, sat and angle as integers, a system track id and a datetime string. Opening
 * through SQLiteOpenHelper runs onCreate for a new file. A higher DATABASE_VERSION runs onUpgrade,
 * which drops the table with all recorded points and recreates it.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelperGPSPoints extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "gpspoints.db";
	/**
	 * At 11, any install whose stored version is older loses all its points on the next open,
	 * because onUpgrade drops the table.
	 */
	private static final int DATABASE_VERSION = 11;
	static final String LOG_TAG = "DB_GPS_POINTS";
	public static final String TABLE = "tracker";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_TRACK_ID = "track_id";
	/**
	 * la and lo are stored as text, so SQL range filters on them compare strings rather than
	 * numbers; parse them before computing with them.
	 */
	public static final String COLUMN_TRACK_LA = "la";
	public static final String COLUMN_TRACK_LO = "lo";
	public static final String COLUMN_TRACK_ALT = "alt";
	public static final String COLUMN_TRACK_ANGLE = "angle";
	public static final String COLUMN_TRACK_SPEED = "speed";
	public static final String COLUMN_TRACK_SAT = "sat";
	public static final String COLUMN_TRACK_DATE = "datetime";
	public static final String COLUMN_SYSTEM_TRACK_ID = "system_track_id";

	
	public DBHelperGPSPoints(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.i(LOG_TAG, "--- onCreate database tracker ---");
		db.execSQL("create table " + TABLE + " (" 
				+ COLUMN_ID	+ " integer primary key autoincrement, "
				+ COLUMN_TRACK_ID	+ " integer, "
				+ COLUMN_TRACK_LA + " text, "
				+ COLUMN_TRACK_LO	+ " text, "
				+ COLUMN_TRACK_ALT + " integer, "
				+ COLUMN_TRACK_SPEED + " integer, "
				+ COLUMN_TRACK_SAT	+ " integer, "
				+ COLUMN_TRACK_ANGLE + " integer, "
				+ COLUMN_SYSTEM_TRACK_ID + " integer, "
				+ COLUMN_TRACK_DATE	+ " text, "		
				+ " integer" +  ");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperGPSPoints.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
