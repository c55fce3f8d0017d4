/*
 * Holds one collected record as parallel lists of property names and values and maps it to the
 * SensorRecord table through the content resolver at MyProvider.RECORD_CONTENT_URI. A new record
 * starts in STATUS_LOCAL with an id built from its kn and creation time. add_data fills it,
 * SaveToDB writes both lists joined by Util.barify, and the cursor constructor splits them back
 * with Util.alist_unbarify. The static queries select by a kn that sensor_key_name builds from the
 * user id and a type: Unsaved returns the oldest local record, LatestNSV the newest NSV one, and
 * Get one by id.
 */
package org.pelnenia.matatu.tracker.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.pelnenia.matatu.tracker.App;
import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.helper.DatabaseHelper;
import org.pelnenia.matatu.tracker.helper.Util;

/**
 * SensorRecord represents one complete SensorRecord collected
 * 
 * A SensorRecord now represents a complete record -- either an NSV or AppUsage
 * 
 *
 */
public class SensorRecord {
	
	public String id;
	
	public String sensor_kn; // Either nsv or app usage
		
	/*
	 * Status of the sensor record:
	 *   1 - sensor locally but not yet saved to server
	 *   2 - sensor saved to server
	 */
	public int status;

	public long ts; // Timestamp: recorded (UTC) -- used for sorting.

	
	public List<String> prop_names;
	
	public List<String> prop_values;

	/**
	 * Projection for every query here; it must keep all six columns the cursor constructor reads.
	 */
	static final String[] ALL_COLS = { 
		    SensorRecord.COL_ID, 
			SensorRecord.COL_SENSOR_KN,
			SensorRecord.COL_STATUS,
			SensorRecord.COL_TS,
			SensorRecord.COL_PROP_NAMES,
			SensorRecord.COL_PROP_VALUES};
	
	/**
	 * The id joins kn and the creation time, e.g. kn "u7_NSV" at 1700 gives "u7_NSV_1700"; two
	 * records for one kn made in the same millisecond get the same id.
	 */
	public SensorRecord(String kn) {		
		long ts = Util.nowTimestampMs();

		this.id = kn + '_' + String.valueOf(ts);
		this.sensor_kn = kn;
		this.status = STATUS_LOCAL;
		this.ts = ts;
		this.prop_names = new ArrayList<String>();
		this.prop_values = new ArrayList<String>();
	}
	
	public SensorRecord(Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID));
		this.sensor_kn = cursor.getString(cursor.getColumnIndexOrThrow(COL_SENSOR_KN));
		this.status = cursor.getInt(cursor.getColumnIndexOrThrow(COL_STATUS));
		this.ts = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TS));
		String names = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROP_NAMES));
		String values = cursor.getString(cursor.getColumnIndexOrThrow(COL_PROP_VALUES));
		this.prop_names = Util.alist_unbarify(names);
		this.prop_values = Util.alist_unbarify(values);
	}

	/**
	 * Sends all columns to the resolver's update on the record URI with no selection, leaving the
	 * row choice to the provider. Status is written as it stands, so mark_saved must come first
	 * for a saved state to persist.
	 */
	public void SaveToDB(Context context, DatabaseHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, this.id);
		values.put(COL_SENSOR_KN, this.sensor_kn);
		values.put(COL_STATUS, this.status);
		values.put(COL_TS, this.ts);
		values.put(COL_PROP_NAMES, Util.barify(this.prop_names));
		values.put(COL_PROP_VALUES, Util.barify(this.prop_values));
		
		context.getContentResolver().update(
				MyProvider.RECORD_CONTENT_URI, values,null, null);
	}

	/**
	 * Appends to both lists together so a name and its value share an index and the lists stay the
	 * same length.
	 */
	public void add_data(String name, String value) {
		this.prop_names.add(name);
		this.prop_values.add(value);
	}	

	public boolean saved() {
		return this.status == STATUS_SAVED;
	}
	
	/**
	 * Changes only the in-memory status; SaveToDB must follow to store it.
	 */
	public void mark_saved() {
		this.status = STATUS_SAVED;
	}
	
	public static final String TABLE = "SensorRecord";
	public static final String COL_ID = "_id";
	public static final String COL_SENSOR_KN = "SensorKN";
	public static final String COL_STATUS = "Status";
	public static final String COL_TS = "Ts";
	public static final String COL_PROP_NAMES = "PropNames"; // Separated by bar
	public static final String COL_PROP_VALUES = "PropVals";// Separated by bar
	
	public static final int STATUS_LOCAL = 1; // Saved locally but not yet to server
	public static final int STATUS_SAVED = 2; // Saved to server
	
	public static final int TYPE_NSV = 1;
	public static final int TYPE_APP_USAGE = 2;
	
	public static final int TYPE_ANY = 99;

	public static void CreateTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ TABLE
				+ " ("
				+COL_ID+" NVARCHAR PRIMARY KEY, "
				+COL_SENSOR_KN+" NVARCHAR, "
				+COL_STATUS+" INTEGER, "
				+COL_PROP_NAMES + " TEXT, "
				+COL_PROP_VALUES + " TEXT, "
				+COL_TS+" BIGINT"
				+ ");");
	}

	/**
	 * Suffixes the user id by type: id "u7" with TYPE_NSV gives "u7_NSV", with TYPE_APP_USAGE
	 * "u7_APP", and with any other type, TYPE_ANY included, plain "u7".
	 */
	public static String sensor_key_name(User user, int sensor_type) {
		String sensor_kn = user.id;
		if (sensor_type == SensorRecord.TYPE_NSV)
			sensor_kn += "_NSV";
		else if (sensor_type == SensorRecord.TYPE_APP_USAGE)
			sensor_kn += "_APP";			
		return sensor_kn;
	}
	
	public static SensorRecord Get(Context context, String id) {
		Uri viewUri = Uri.withAppendedPath(MyProvider.RECORD_CONTENT_URI, id);

		Cursor c = context.getContentResolver().query(viewUri,
				SensorRecord.ALL_COLS, null, null, null);

		SensorRecord record = null;
		if (c.moveToFirst()) 
			record = new SensorRecord(c);
		
		c.close();
		
		return record;
	}
	
	public static SensorRecord LatestNSV(App app, Context context) {
		
		String sensor_kn = sensor_key_name(app.user, SensorRecord.TYPE_NSV);
		
		String selection = SensorRecord.COL_SENSOR_KN + " =?";
		String[] selectionArgs = { sensor_kn };

		// Ts DESC puts the newest record first, and LIMIT 1 rides on the sort string to ask for
		// only that row.
		String sortOrder = SensorRecord.COL_TS + " DESC LIMIT 1";
		Cursor c = context.getContentResolver().query(
				MyProvider.RECORD_CONTENT_URI, 
				SensorRecord.ALL_COLS, selection, selectionArgs, sortOrder);

		SensorRecord record = null;
		if (c.moveToFirst()) 
			record = new SensorRecord(c);
		
		c.close();
		return record;
	}	
		
	/*
	 * Load the oldest locally saved record that has yet to be stored in the server
	 */
	public static SensorRecord Unsaved(App app, Context context, int sensor_type) {
		
		String sensor_kn = sensor_key_name(app.user, sensor_type);
		
		String selection = SensorRecord.COL_STATUS+"=? AND "+ SensorRecord.COL_SENSOR_KN + " =?";
		String[] selectionArgs = { String.valueOf(SensorRecord.STATUS_LOCAL), sensor_kn };
		// Ascending Ts with LIMIT 1 yields the oldest STATUS_LOCAL record for this kn; null means
		// nothing is waiting.
		String sortOrder = COL_TS + " LIMIT 1";
		Cursor c = context.getContentResolver().query(
				MyProvider.RECORD_CONTENT_URI, ALL_COLS,
				selection, selectionArgs, sortOrder);

		SensorRecord record = null;
		if (c.moveToFirst()) 
			record = new SensorRecord(c);
		
		c.close();
		
		return record;
	}
}
