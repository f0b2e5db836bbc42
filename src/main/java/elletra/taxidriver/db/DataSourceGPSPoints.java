/*
 * Records location fixes in the "tracker" table through DBHelperGPSPoints and reads them back as
 * map points, counts and speed figures. Each point is tagged with two track keys: an integer
 * track_id and a string system_track_id. The query methods come in pairs, one for each key, and
 * the deletions likewise work either by track_id or by system_track_id. open() must run first
 * because it sets the shared database field.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectGPSPoint;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class DataSourceGPSPoints {

	// Database fields
	private SQLiteDatabase database;
	private DBHelperGPSPoints dbHelper;
	/**
	 * cursorToGPSPoint reads these columns by index 0 to 9, so this order must match it.
	 */
	private String[] allColumns = { "_id", "track_id", "la", "lo", "alt", "speed", "sat", "angle", "system_track_id", "datetime" };

	public DataSourceGPSPoints(Context context) {
		dbHelper = new DBHelperGPSPoints(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Altitude and bearing are rounded to whole numbers. Speed is converted from m/s to km/h and
	 * rounded, so 4.2 m/s becomes 15.12 and is stored as 15.
	 */
	public ObjectGPSPoint createPoint(int track_id, String system_track_id, Location loc) {
		ObjectGPSPoint newkomment=null;
		ContentValues values = new ContentValues();
		values.put("track_id", track_id);
		values.put("la", loc.getLatitude());
		values.put("lo", loc.getLongitude());
		values.put("alt", Math.round(loc.getAltitude()));
		// m/s -> km/h
		values.put("speed", Math.round(loc.getSpeed() * 3.6));
		// The satellite count is taken from NotificationService's static field at the moment of
		// insertion, not from the Location.
		values.put("sat", NotificationService.gpsSatellitesFix);
		values.put("angle", Math.round(loc.getBearing()));
		values.put("system_track_id", system_track_id);
		// Unix time in seconds. Integer division truncates, so 1500 ms becomes 1.
		values.put("datetime", System.currentTimeMillis() / 1000L);
		
			// insert returns the new row id. The row is read back by that id, and if nothing is
			// found the method returns null after a log line.
			long insertId = database .insert("tracker", null, values);
			Cursor cursor = database .query("tracker", allColumns, "_id = " + insertId, null, null, null, null);
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				newkomment = cursorToGPSPoint(cursor);
				cursor.close();
			} else {
				VarApplication.log("GPS Point created. track_id: " + track_id);
			}
			return newkomment;
	}

	private ObjectGPSPoint cursorToGPSPoint(Cursor cursor) {
		ObjectGPSPoint komment = new ObjectGPSPoint();
		komment.setId(cursor.getLong(0));
		komment.setTrack_id(cursor.getInt(1));
		komment.setLa(cursor.getDouble(2));
		komment.setLo(cursor.getDouble(3));
		komment.setAlt(cursor.getInt(4));
		komment.setSpeed(cursor.getInt(5));
		komment.setSat(cursor.getInt(6));
		komment.setAngle(cursor.getInt(7));
		komment.setSystem_track_id(cursor.getString(8));
		komment.setDatetime(cursor.getLong(9));

		return komment;
	}

	public String getTrackerInfo(long track_id) {
		String info = "";
		// The count is appended to an empty string, so a track with 3 points yields "3".
		Cursor cursor = database.rawQuery("SELECT count(*) FROM tracker WHERE track_id=" + track_id, null);
		if (cursor.moveToFirst()) {
			info += cursor.getInt(0);
		} else {
			info = "0";
		}
		cursor.close();
		return info;
	}

	public int count() {
		int info = 0;
		// Counts every point in the table regardless of track. getPointCount does the same and
		// also logs the result.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tracker", null);
		if (cursor.moveToFirst()) {
			info = cursor.getInt(0);
		}
		cursor.close();
		return info;
	}

	public void deleteTracker(long id) {
		VarApplication.log("Tracker points deleted with track_id: " + id);
		// Removes all points with this integer track_id.
		database.delete("tracker", "track_id = " + id, null);
	}

	public void deleteAllTracker() {
		VarApplication.log("ALL Tracker points deleted");
		// Only rows with a track_id above zero are removed, so points stored with track_id 0 or a
		// negative value remain.
		database.delete("tracker", "track_id > 0 ", null);
	}
	
	public void deleteTrack(String id) {
		VarApplication.log("Track deleted with system_track_id: " + id);
		// Removes the points by the string key, bound as a selection argument.
		database.delete("tracker", "system_track_id = ?", new String[] { String.valueOf(id) });
	}
	
	public ArrayList<GeoPoint> getPoints(long rowid) {
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
		Cursor cursor = null;
		// With no ORDER BY, points come back in whatever order SQLite returns them.
		cursor = database.rawQuery("SELECT la,lo FROM tracker WHERE track_id=" + rowid, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GeoPoint point = new GeoPoint(cursor.getDouble(0), cursor.getDouble(1));
			result.add(point);
			cursor.moveToNext();
		}
		VarApplication.log("track size: "+result.size());
		cursor.close();
		return result;
	}

	public int getSpeedAvg(long track_id) {
		Cursor cursor = null;
		int result = 0;
		// ROUND(avg(speed)) turns speeds of 30 and 31 into 30.5 and then 31. With no rows the
		// average is NULL, which getInt reads as 0.
		cursor = database.rawQuery("SELECT ROUND(avg(speed)) FROM tracker WHERE track_id=" + track_id, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		VarApplication.log("Tracker getSpeedAvg track_id: " + track_id+" result: "+result);
		return result;
	}
	
	public int getMaxSpeed(long track_id) {
		Cursor cursor = null;
		int result = 0;
		// The highest stored km/h value for the integer track. With no matching rows this is NULL,
		// which reads as 0.
		cursor = database.rawQuery("SELECT MAX(speed) FROM tracker WHERE track_id=" + track_id, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		VarApplication.log("Tracker getMaxSpeed track_id: " + track_id+" result: "+result);
		return result;
	}
	
	public int getTrackSpeedAvg(String track_id) {
		Cursor cursor = null;
		int result = 0;
		// Same rounded average as getSpeedAvg, but selected by system_track_id.
		cursor = database.rawQuery("SELECT ROUND(avg(speed)) FROM tracker WHERE system_track_id=?", new String[] { String.valueOf(track_id) });
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		VarApplication.log("Tracker getTrackSpeedAvg track_id: " + track_id+" result: "+result);
		return result;
	}
	
	public int getTrackMaxSpeed(String track_id) {
		Cursor cursor = null;
		int result = 0;
		// Same maximum as getMaxSpeed, but selected by system_track_id.
		cursor = database.rawQuery("SELECT MAX(speed) FROM tracker WHERE system_track_id=?", new String[] { String.valueOf(track_id) });
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		VarApplication.log("Tracker getTrackMaxSpeed track_id: " + track_id+" result: "+result);
		return result;
	}
	
	public ArrayList<GeoPoint> getTrackPoints(String rowid) {
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>();
		Cursor cursor = null;
		// Returns the latitude and longitude pairs for a system_track_id as GeoPoints. No ORDER BY
		// is applied, and an unknown id gives an empty list.
		cursor = database.rawQuery("SELECT la,lo FROM tracker WHERE system_track_id=?", new String[] { String.valueOf(rowid) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			GeoPoint point = new GeoPoint(cursor.getDouble(0), cursor.getDouble(1));
			result.add(point);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	
	
	public int getPointCount() {
		int result = 0;
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tracker", null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		VarApplication.log("Tracker getPointCount "+result);
		return result;
	}
}
