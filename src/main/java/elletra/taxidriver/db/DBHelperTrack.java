/*
 * Opens track.db and creates the track table, one row per track. Each row holds ids for the order,
 * car, driver, tariff and tariff cost, plus track and order status and start and end times. It
 * also holds speed and time totals, distance with distance_gorod and distance_zagorod, and a set
 * of cost parts. Geometry text, a sended flag and a counter complete the row. SQLiteOpenHelper
 * runs onCreate when the file is new. Any older file goes through onUpgrade, which drops the
 * table, and every stored track with it, then rebuilds it.
 */
package elletra.taxidriver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import elletra.taxidriver.main.VarApplication;

public class DBHelperTrack extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "track.db";
	/**
	 * Each column added to onCreate needs this raised, because onCreate never runs again on an
	 * existing file. The raise then wipes all rows, including any not yet marked in the sended
	 * column.
	 */
	private static final int DATABASE_VERSION = 17;
	public static final String TABLE = "track";
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_TRACK_STATUS = "track_status";
	public static final String COLUMN_ORDER_ID = "order_id";
	public static final String COLUMN_CAR_ID = "car_id";
	public static final String COLUMN_DRIVER_ID = "driver_id";
	public static final String COLUMN_ORDER_STATUS = "order_status";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_SPEED_AVG = "speed_avg";
	public static final String COLUMN_MAX_SPEED = "max_speed";
	public static final String COLUMN_ROAD_TIME = "road_time";
	public static final String COLUMN_WAIT_TIME = "wait_time";
	public static final String COLUMN_ALL_TIME = "all_time";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_START_COST = "start_cost";
	public static final String COLUMN_ADD_COST = "add_cost";
	public static final String COLUMN_ADD_BTN_COST = "add_btn_cost";
	public static final String COLUMN_BACK_COST = "back_cost";
	public static final String COLUMN_WAIT_COST = "wait_cost";
	public static final String COLUMN_ROAD_COST = "road_cost";
	
	public static final String COLUMN_TARIF_ID = "tarif_id";
	public static final String COLUMN_TARIF_COST_ID = "tarif_cost_id";
		
	public static final String COLUMN_ZONES_COST = "zones_cost";

	/**
	 * Declared text here, whereas the tracker table in DBHelperGPSPoints declares its
	 * system_track_id as integer, so values carried from one table to the other need converting.
	 */
	public static final String COLUMN_SYSTEM_TRACK_ID = "system_track_id";
	/**
	 * geometry is free text, and nothing in the schema limits its size or format.
	 */
	public static final String COLUMN_GEOMETRY = "geometry";
	
	/**
	 * Stored as integer because SQLite has no boolean type, so a flag reads back as a number such
	 * as 0 or 1.
	 */
	public static final String COLUMN_SENDED = "sended";
	public static final String COLUMN_COUNTER = "counter";
	public static final String COLUMN_COST_TAX = "cost_tax";
	public static final String COLUMN_COST_BN = "cost_bn";
	public static final String COLUMN_COST_ACTION = "cost_action";
	public static final String COLUMN_DISTANCE_GOROD = "distance_gorod";
	public static final String COLUMN_DISTANCE_ZAGOROD = "distance_zagorod";

	
	public DBHelperTrack(Context context)
	{
	    // конструктор суперкласса
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		VarApplication.log("--- onCreate database track ---");
		// Times are declared integer and distances and costs real, so start_time and end_time sort
		// numerically and sums such as SUM(cost) come back as floating values.
		db.execSQL("create table " + TABLE + " (" 
				+ COLUMN_ID	+ " integer primary key autoincrement, "
				+ COLUMN_SYSTEM_TRACK_ID	+ " text, "
				+ COLUMN_TRACK_STATUS + " integer, "
				+ COLUMN_ORDER_ID	+ " integer, "
				+ COLUMN_CAR_ID + " integer, "
				+ COLUMN_DRIVER_ID + " integer, "
				+ COLUMN_ORDER_STATUS + " integer, "
				+ COLUMN_START_TIME + " integer, "
				+ COLUMN_END_TIME	+ " integer, "
				+ COLUMN_SPEED_AVG + " integer, "
				+ COLUMN_MAX_SPEED + " integer, "
				+ COLUMN_ROAD_TIME	+ " integer, "
				+ COLUMN_WAIT_TIME + " integer, "
				+ COLUMN_ALL_TIME + " integer, "
				+ COLUMN_DISTANCE + " real, "
				+ COLUMN_COST + " real, "
				+ COLUMN_START_COST + " real, "
				+ COLUMN_ADD_COST + " real, "
				+ COLUMN_ADD_BTN_COST + " real, "
				+ COLUMN_BACK_COST + " real, "
				+ COLUMN_WAIT_COST + " real, "
				+ COLUMN_ROAD_COST	+ " real, "
				+ COLUMN_TARIF_ID + " integer, "
				+ COLUMN_TARIF_COST_ID + " integer, "
				+ COLUMN_GEOMETRY + " text, "
				+ COLUMN_SENDED + " integer,"
				+ COLUMN_COUNTER + " integer,"
				+ COLUMN_COST_TAX + " real, "
				+ COLUMN_COST_BN + " real, "
				+ COLUMN_COST_ACTION + " real, "
				+ COLUMN_DISTANCE_GOROD + " real, "
				+ COLUMN_DISTANCE_ZAGOROD + " real, "
				+ COLUMN_ZONES_COST + " real "		
				+ ")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(DBHelperTrack.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	    onCreate(db);
	} 
}
