/*
 * Models one tracked vehicle row and maps it to and from the local SQLite table. CreateTable
 * defines the schema from the column constants, the cursor constructor reads a row by column name,
 * and SaveToDB writes the fields back through the content resolver on the vehicle URI. GetByKey
 * queries that URI with the key appended and builds an instance from the first row. fetchAlarms
 * returns a CursorLoader over this vehicle's alarms, and BearingIcon turns a heading into one of
 * eight compass drawables.
 */
package org.pelnenia.matatu.tracker.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.pelnenia.matatu.tracker.R;
import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.helper.DatabaseHelper;
import org.pelnenia.matatu.tracker.helper.Util;

public class Vehicle {
	public static final String TABLE = "Vehicles";
	/**
	 * Column names used by CreateTable, SaveToDB and the cursor constructor, so renaming a
	 * constant changes all three together.
	 */
	public static final String COL_KEY = "_id", COL_KEY_NAME = "KeyName", COL_REGISTRATION = "Registration", COL_UPDATE_TS = "UpdateTS", COL_REFRESH_TS = "RefreshTS",
			COL_BEARING = "Bearing", COL_VEL = "Velocity", COL_DEVICE_ID = "DeviceID", COL_GROUP_IDS = "GROUP_IDS", COL_LAT = "Lat", COL_LON = "Lon";
	public static final String
		COL_DAILY_TS = "DAILY_TS",
		COL_DAILY_DIST = "DAILY_DIST",
		COL_DAILY_ACCEL = "DAILY_ACCEL",
		COL_DAILY_BRAKE = "DAILY_BRAKE",
		COL_DAILY_SPEED = "DAILY_SPEED",
		COL_YOM = "YOM";

	/**
	 * Projection used by GetByKey; every column the cursor constructor reads must be listed here
	 * or getColumnIndexOrThrow throws.
	 */
	static final String[] ALL_COLS = { COL_KEY, COL_KEY_NAME, COL_REGISTRATION, COL_YOM, COL_DEVICE_ID, COL_UPDATE_TS, COL_REFRESH_TS, COL_LAT, COL_LON, COL_BEARING,
			COL_VEL, COL_GROUP_IDS, COL_DAILY_TS, COL_DAILY_DIST };
	
	// define all fields in the vehicle
	public String key, kn, registration, device_id;
	public int yom;
	public long ts_updated, ts_refresh;
	public double lat, lon, bearing, velocity;
	public List<String> group_ids;
	
	/**
	 * Copies the given values into the fields; the group list is kept by reference, not copied.
	 */
	public Vehicle(String key, String kn, String registration, int yom, String device_id, long ts_updated, long ts_refresh, double lat, double lon, double bearing, double velocity, List<String> group_ids, long daily_ts, double daily_dist, int daily_accel, int daily_brake, int daily_speed) {
		this.key = key;
		this.kn = kn;
		this.registration = registration;
		this.yom = yom;
		this.device_id = device_id;
		this.ts_updated = ts_updated;
		this.ts_refresh = ts_refresh;
		this.lat = lat;
		this.lon = lon;
		this.bearing = bearing;
		this.velocity = velocity;
		this.group_ids = group_ids;
	}
	
	// build vehicle object from DB given a row cursor
	public Vehicle(Cursor cursor) {
		// Columns are looked up by name, so their order in the cursor does not matter, but a
		// column missing from the projection throws IllegalArgumentException.
		this.key = cursor.getString(cursor.getColumnIndexOrThrow(COL_KEY));
		this.kn = cursor.getString(cursor.getColumnIndexOrThrow(COL_KEY_NAME));
		this.registration = cursor.getString(cursor.getColumnIndexOrThrow(COL_REGISTRATION));
		this.yom = cursor.getInt(cursor.getColumnIndexOrThrow(COL_YOM));
		this.device_id = cursor.getString(cursor.getColumnIndexOrThrow(COL_DEVICE_ID));
		this.ts_updated = cursor.getLong(cursor.getColumnIndexOrThrow(COL_UPDATE_TS));
		this.ts_refresh = cursor.getLong(cursor.getColumnIndexOrThrow(COL_REFRESH_TS));
		this.lat = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LAT));
		this.lon = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_LON));
		this.bearing = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_BEARING));
		this.velocity = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_VEL));
		// Group IDs share one TEXT column; SaveToDB writes them with Util.barify and this reads
		// them back with Util.alist_unbarify.
		this.group_ids = Util.alist_unbarify(cursor.getString(cursor.getColumnIndexOrThrow(COL_GROUP_IDS)));
	}
	
	public void SaveToDB(Context context, DatabaseHelper helper) {
		ContentValues values = new ContentValues();
		values.put(COL_KEY, key);
		values.put(COL_KEY_NAME, kn);
		values.put(COL_REGISTRATION, registration);
		values.put(COL_YOM, yom);
		values.put(COL_DEVICE_ID, device_id);
		values.put(COL_UPDATE_TS, ts_updated);
		values.put(COL_REFRESH_TS, ts_refresh);
		values.put(COL_LAT, lat);
		values.put(COL_LON, lon);
		values.put(COL_BEARING, bearing);
		values.put(COL_VEL, velocity);
		values.put(COL_GROUP_IDS, Util.barify(group_ids));
		context.getContentResolver().update(MyProvider.VEHICLE_CONTENT_URI, values, null, null);
	}
	
	public void Delete(Activity act) {
		act.getContentResolver().delete(MyProvider.VEHICLE_CONTENT_URI,
				COL_KEY + "=?", new String[] {String.valueOf(key)});
	}

	/**
	 * Returns the vehicle's location, or null if either coordinate is zero
	 * (no known location).
	 */
	public LatLng getLocation() {
		if (lat != 0 && lon != 0)
			return new LatLng(lat, lon);
		else
			return null;
	}

	public String printVelocity() {
		return Util.printVelocity(velocity);
	}

	public int iconResource() {
		return BearingIcon(bearing);
	}

	/**
	 * Builds a loader for up to 20 of this vehicle's alarms, newest TsStart first, leaving out
	 * each rule kind whose flag is false.
	 */
	public CursorLoader fetchAlarms(Context context, boolean accel, boolean brake, boolean speed, boolean ignition, boolean arriving) {
		// database call
		String whereclause = "SensorKey=?";
		// build a custom where clause to only select rule types that the user wants to see
		if (!(accel && brake && speed && ignition && arriving)) {
			List<String> filters = new ArrayList<String>();
			if (!accel)
				filters.add("RuleID!=5703128158568448 AND RuleID!=5721036024709120");
			if (!brake)
				filters.add("RuleID!=5669283816275968");
			if (!speed)
				filters.add("RuleID!=5768755258851328");
			if (!ignition)
				filters.add("RuleName NOT LIKE '%Ignition%'");
			if (!arriving)
				filters.add("RuleName NOT LIKE '%Arriving%'");
			// Example: accel and ignition false, the rest true, gives SensorKey=? AND (the two
			// accel RuleID exclusions AND RuleName NOT LIKE '%Ignition%'), with the key bound to
			// the ?.
			whereclause += " AND ("+ TextUtils.join(" AND ", filters) +")";
		}
		
		Log.d("TRACKER", whereclause);
		
		// The LIMIT clause rides inside the sort-order string and caps the result at 20 rows.
		return new CursorLoader(context, MyProvider.ALARM_CONTENT_URI,
				Alarm.ALL_COLS, whereclause, new String[] {key},
				"TsStart DESC LIMIT 20");
	}

	/**
	 * Get a drawable icon resource for the given bearing
	 */
	public static int BearingIcon(double bearing) {
		// Util.bearing_segment gives the index into eight icons ordered clockwise from north; any
		// index outside 0 to 7, such as -1, falls back to the no-direction icon.
		int s = Util.bearing_segment(bearing);
		int[] bicons = { R.drawable.bm_n, R.drawable.bm_ne, R.drawable.bm_e,
				R.drawable.bm_se, R.drawable.bm_s, R.drawable.bm_sw,
				R.drawable.bm_w, R.drawable.bm_nw };
		if ((s >= 0) && (s < bicons.length))
			return bicons[s];
		else
			return R.drawable.bm_nodir;
	}

	public static void CreateTable(SQLiteDatabase db) {
		// _id is the primary key, so each vehicle key appears at most once; the column order here
		// differs from ALL_COLS, which is harmless because rows are read by name.
		db.execSQL("CREATE TABLE " + TABLE + " (" + COL_KEY
				+ " NVARCHAR PRIMARY KEY, "
				+ COL_KEY_NAME + " NVARCHAR, "
				+ COL_REGISTRATION + " TEXT, "
				+ COL_LAT + " DECIMAL, "
				+ COL_LON + " DECIMAL, " + COL_BEARING + " DECIMAL, "
				+ COL_YOM + " INTEGER, " + COL_UPDATE_TS + " BIGINT, "
				+ COL_REFRESH_TS + " BIGINT, "
				+ COL_DEVICE_ID + " NVARCHAR, "
				+ COL_VEL + " DECIMAL, " + COL_GROUP_IDS + " TEXT, "
				+ COL_DAILY_TS + " BIGINT, " + COL_DAILY_DIST + " INTEGER"
				+ ");");		
	}

	/**
	 * Returns null when no row matches the key; the cursor is closed on both the found and the
	 * not-found paths.
	 */
	public static Vehicle GetByKey(Activity act, String key) {
		Log.d("TRACKER", "Getting vehicle by key "+ key);
		
		// The key is appended as a URI path segment, not passed as a selection.
		Cursor cursor = act.getContentResolver().query(
				Uri.withAppendedPath(MyProvider.VEHICLE_CONTENT_URI, key),
				ALL_COLS, null, null, null);
		
		Vehicle v = null;
		
		if(cursor.moveToFirst())
			v = new Vehicle(cursor);
		
		cursor.close();	
		
		return v;
	}
}
