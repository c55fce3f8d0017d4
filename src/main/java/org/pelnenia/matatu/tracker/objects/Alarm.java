/*
 * Holds one alarm as a plain record and maps it to and from the Alarms table. The cursor
 * constructor reads a row, SaveToDB and Delete write through the content resolver at
 * MyProvider.ALARM_CONTENT_URI, and GetByKey looks one alarm up by key. The COL_ constants name
 * the columns used by CreateTable, ALL_COLS and every read and write, so a column is renamed in
 * one place.
 */
package org.pelnenia.matatu.tracker.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.helper.DatabaseHelper;

/**
 * Alarm represents an alarm that occurred on the device.
 *
 */
public class Alarm {
	
	public String first_record_kn;
	
	// Key value -- maps to a Sensor ID
	public String key;
	
	// Alarm ID from server
	public String id;

	public long ts_start;
	
	public long ts_end;

	public String rule_name;
	
	public long rule_id;
		
	public String sensor_key;
	
	public double apex;
	
	/**
	 * Projection for queries; it lists all eight columns the cursor constructor reads, so a
	 * narrower projection makes that constructor throw.
	 */
	static final String[] ALL_COLS = { Alarm.COL_KEY, Alarm.COL_ID,
		Alarm.COL_TS_START, Alarm.COL_TS_END, Alarm.COL_RULE_NAME, Alarm.COL_RULE_ID, Alarm.COL_SENSOR_KEY, Alarm.COL_APEX};
	
	public Alarm(String key, String id, long ts_start, long ts_end, 
			String rule_name, long rule_id, String sensor_key, double apex) {
		this.key = key;
		this.id = id;
		this.ts_start = ts_start;
		this.ts_end = ts_end;
		this.rule_name = rule_name;
		this.rule_id = rule_id;
		this.sensor_key = sensor_key;
		this.apex = apex;
	}

	/**
	 * Reads the row the cursor is on; getColumnIndexOrThrow throws IllegalArgumentException when a
	 * column is missing from the projection.
	 */
	public Alarm(Cursor cursor) {
		this.key = cursor.getString(cursor.getColumnIndexOrThrow(COL_KEY));
		this.id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID));
		this.ts_start = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TS_START));
		this.ts_end = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TS_END));
		this.rule_name = cursor.getString(cursor.getColumnIndexOrThrow(COL_RULE_NAME));
		this.rule_id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_RULE_ID));
		this.sensor_key = cursor.getString(cursor.getColumnIndexOrThrow(COL_SENSOR_KEY));
		this.apex = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_APEX));
	}
	
	/**
	 * Sends every column, key included, to the resolver's update on the alarm URI with no
	 * selection, so which row gets written is up to the provider.
	 */
	public void SaveToDB(Context context, DatabaseHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(COL_KEY, key);
		values.put(COL_ID, this.id);
		values.put(COL_TS_START, this.ts_start);
		values.put(COL_TS_END, this.ts_end);
		values.put(COL_RULE_NAME, this.rule_name);
		values.put(COL_RULE_ID, this.rule_id);
		values.put(COL_SENSOR_KEY, this.sensor_key);
		values.put(COL_APEX, this.apex);

		context.getContentResolver().update(	MyProvider.ALARM_CONTENT_URI, values,null, null);
	}
	
	/**
	 * Removes rows whose _id equals this alarm's key, passed as a bound argument.
	 */
	public void Delete(Activity activity) {
		activity.getContentResolver().delete(MyProvider.ALARM_CONTENT_URI, COL_KEY + "=?", new String[]{this.key});
	}
	
		
	public static final String TABLE = "Alarms";
	// Sensor KEY and ID are exactly the same
	public static final String COL_KEY = "_id";
	public static final String COL_ID = "ServerID";  
	// In UTC
	public static final String COL_TS_START = "TsStart";
	public static final String COL_TS_END = "TsEnd";
	
	public static final String COL_RULE_NAME = "RuleName";
	public static final String COL_RULE_ID = "RuleID";
	
	public static final String COL_SENSOR_KEY= "SensorKey";
	public static final String COL_APEX= "Apex";
	
	
	/**
	 * The key column is the text primary key, so two alarms with one key cannot both be stored.
	 */
	public static void CreateTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ TABLE
				+ " ("
				+COL_KEY + " NVARCHAR PRIMARY KEY, "
				+ COL_ID + " NVARCHAR, "
				+ COL_TS_START + " INTEGER, "
				+ COL_TS_END + " INTEGER, "
				+ COL_RULE_NAME + " NVARCHAR, "
				+ COL_RULE_ID + " INTEGER, "
				+COL_SENSOR_KEY + " NVARCHAR, "
				+COL_APEX + " DECIMAL"
				+ ");");
	}
	
	/**
	 * Appends the key as a path segment of the alarm URI and returns null when no row matches; the
	 * cursor is closed before returning.
	 */
	public static Alarm GetByKey(Activity activity, String key) {
		Uri viewUri = Uri.withAppendedPath(MyProvider.ALARM_CONTENT_URI,
				key);

		Cursor c = activity.getContentResolver().query(viewUri, ALL_COLS, null,
				null, null);

		Alarm alarm = null;
		if (c.moveToFirst()) {
			alarm = new Alarm(c);
		}
		c.close();
		return alarm;
	}	

}
