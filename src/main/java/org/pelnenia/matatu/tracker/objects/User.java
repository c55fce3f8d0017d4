/*
 * Holds a user's profile and maps it to the Users table through the content resolver at
 * MyProvider.USER_CONTENT_URI. level and rct_group drive the access checks, and has_full_access
 * also weighs the server creation time. The admin flag and the first group id decide which rows
 * fetchVehiclesCursor, fetchVehicles and deleteMyVehicles touch in the vehicle table. Group ids
 * are stored as one string joined by Util.barify and read back with Util.alist_unbarify.
 */
package org.pelnenia.matatu.tracker.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.helper.DatabaseHelper;
import org.pelnenia.matatu.tracker.helper.Util;

/**
 * User represents a user of the application.
 * 
 */
public class User {

	// Key value
	public String id;
	public String enterprise_id;
	public String name;
	public String email;
	public String phone;
	public String password;
	public List<String> group_ids;
	public long ts_created;
	public String gcm_reg_id;  // Register id for GCM server
	public int level;
	public String rct_group;
	public String driver_phone;

	/**
	 * Projection for GetByID; it must keep every column the cursor constructor reads, or that
	 * constructor throws.
	 */
	static final String[] ALL_COLS = { 
				User.COL_ID, User.COL_EID, User.COL_NAME, 		
				User.COL_EMAIL, User.COL_PHONE, User.COL_PASSWORD, 
				User.COL_GROUP_IDS, User.COL_GCM_ID, User.COL_LEVEL, User.COL_RCT_GROUP,User.COL_DRIVER_PHONE, User.COL_TS_CREATED};

	/**
	 * ts_created starts at 0, which has_full_access treats as an unknown creation time.
	 */
	public User(String user_id, String e_id, String name, String email,
			String phone, String password, List groups, String gcm_reg, int level, String rct_group, String driver_phone) {
		this.id = user_id;
		this.enterprise_id = e_id;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.password = password;
		this.group_ids = groups;
		this.gcm_reg_id = gcm_reg;
		this.level = level;
		this.rct_group = rct_group;
		this.driver_phone = driver_phone;
		this.ts_created = 0;
	}

	public User(Cursor cursor) {
		this.id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID));
		this.enterprise_id = cursor.getString(cursor.getColumnIndexOrThrow(COL_EID));
		this.name = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
		this.email = cursor.getString(cursor.getColumnIndexOrThrow(COL_EMAIL));
		this.phone = cursor.getString(cursor.getColumnIndexOrThrow(COL_PHONE));
		this.password = cursor.getString(cursor.getColumnIndexOrThrow(COL_PASSWORD));
		String groupsStr = cursor.getString(cursor.getColumnIndexOrThrow(COL_GROUP_IDS));
		this.group_ids = Util.alist_unbarify(groupsStr);
		this.gcm_reg_id = cursor.getString(cursor.getColumnIndexOrThrow(COL_GCM_ID));
		this.level = cursor.getInt(cursor.getColumnIndexOrThrow(COL_LEVEL));
		this.rct_group = cursor.getString(cursor.getColumnIndexOrThrow(COL_RCT_GROUP));
		this.driver_phone = cursor.getString(cursor.getColumnIndexOrThrow(COL_DRIVER_PHONE));
		this.ts_created = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TS_CREATED));

	}

	/**
	 * Writes all columns, id included, through the resolver's update on the user URI with no
	 * selection, leaving the row choice to the provider.
	 */
	public void SaveToDB(Activity activity, DatabaseHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, this.id);
		values.put(COL_EID, this.enterprise_id);
		values.put(COL_NAME, this.name);
		values.put(COL_PHONE, this.phone);
		values.put(COL_EMAIL, this.email);
		values.put(COL_PASSWORD, this.password);
		values.put(COL_GROUP_IDS, Util.barify(this.group_ids));
		values.put(COL_GCM_ID, this.gcm_reg_id);
		values.put(COL_LEVEL, this.level);
		values.put(COL_RCT_GROUP, this.rct_group);
		values.put(COL_DRIVER_PHONE, this.driver_phone);
		values.put(COL_TS_CREATED, this.ts_created);
		activity.getContentResolver().update(
				MyProvider.USER_CONTENT_URI, values,null, null);
	}
	
	/**
	 * Deletes rows whose _id equals this user's id, bound as an argument.
	 */
	public void Delete(Activity activity) {
		activity.getContentResolver().delete(MyProvider.USER_CONTENT_URI, COL_ID + "=?", new String[]{String.valueOf(this.id)});
	}
	
	public static final String TABLE = "Users";
	public static final String COL_ID = "_id";
	public static final String COL_EID = "enterprise_id";
	public static final String COL_NAME = "Name";
	public static final String COL_PHONE = "Phone";
	public static final String COL_EMAIL = "Email";
	public static final String COL_PASSWORD = "Password";
	public static final String COL_GROUP_IDS = "GroupIDs";
	public static final String COL_GCM_ID = "GCMRegID";
	public static final String COL_LEVEL = "Level";
	public static final String COL_RCT_GROUP = "RCTGroup";
	public static final String COL_DRIVER_PHONE = "DriverPhone";
	
	public static final String COL_TS_CREATED = "Created"; // Server created timestamp -- used to determine full access.
	
	/**
	 * Level 4 is the only admin level; admins skip the group filter in the vehicle queries.
	 */
	public boolean is_admin() {
		return this.level == 4;
	}
	
	/**
	 * Matches "intervention" or "test" exactly and case-sensitively; a null rct_group throws
	 * NullPointerException.
	 */
	public boolean in_intervention_group() {
		return this.rct_group.equals("intervention") || this.rct_group.equals("test");
	}
	
	/**
	 * Intervention or test users always get full access. Otherwise the creation time must be known
	 * and at least 181 whole days old: age is truncated, so 180.9 days gives 180 and false, while
	 * 181 gives true. With ts_created 0 and any other group the result is false.
	 */
	public boolean has_full_access() {
		if (this.ts_created == 0) { // No creation time known
			return in_intervention_group();
		}
		if (in_intervention_group())
			return true;
		long age_ms = Util.nowTimestampMs() - this.ts_created;
		long age_days = age_ms / 1000 / 60 / 60 / 24;
		Log.d("TRACKER", String.valueOf(ts_created));
		Log.d("TRACKER", Util.print_date(this.ts_created));
		boolean activated = age_days > 180;
		Log.d("TRACKER", "Days since creation: "+String.valueOf(age_days)+" activated after 6 mos: "+String.valueOf(activated));
		return activated;
	}
	
	public boolean in_control_group() {
		return this.rct_group.equals("control");
	}
	/**
	 * Fetch vehicles associated with the user. It is assumed that the user will
	 * be logged in and thus the configuration will be set.
	 */
	public List<Vehicle> fetchVehicles(Context context) {
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		// Fetch from the database
		Cursor cur = fetchVehiclesCursor(context);

		// An empty cursor leaves isAfterLast true after moveToFirst, so the loop adds nothing; a
		// null cursor also yields an empty list.
		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				vehicles.add(new Vehicle(cur));
				cur.moveToNext();
			}
			cur.close();
		}

		return vehicles;
	}

	/**
	 * Delete all cached vehicles stored in this group. It is assumed that the user will
	 * be logged in and thus the configuration will be set.
	 */
	public int deleteMyVehicles (Context context) {
		String selection = null;
		String[] selectionArgs = null;

		// Non-admins with at least one group delete only vehicles whose GROUP_IDS holds the first
		// group between bars; admins and users with no groups pass a null selection, so no group
		// filter applies. Returns the resolver's count of deleted rows.
		if (!this.is_admin() && group_ids.size() > 0) {
			selectionArgs = new String[] { "%|" + group_ids.get(0) + "|%" };
			selection = "GROUP_IDS LIKE ?";
		}  	

		return context.getContentResolver().delete(MyProvider.VEHICLE_CONTENT_URI,
				selection, selectionArgs);
	}

	public Cursor fetchVehiclesCursor(Context context) {
		String selection = null;
		String[] selectionArgs = null;

		// Only the first group is used: group "g5" gives "%|g5|%", which matches a value
		// containing "|g5|" but not "|g55|". Admins and users with no groups get no filter.
		if (!this.is_admin() && group_ids.size() > 0) {
			String group_id = group_ids.get(0);
			selectionArgs = new String[] { "%|" + group_id + "|%" };
			Log.d("TRACKER", "Fetching vehicles in group: " + group_id);
			selection = "GROUP_IDS LIKE ?";
		}  	
		// Most recently updated vehicles come first.
		String sortOrder = "UpdateTS DESC";
		Cursor cur = context.getContentResolver().query(MyProvider.VEHICLE_CONTENT_URI,
				Vehicle.ALL_COLS, selection, selectionArgs, sortOrder);
		return cur;
	}	
	
	/**
	 * Created defaults to 0, so a row inserted without it reads back as an unknown creation time.
	 */
	public static void CreateTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ TABLE
				+ " ("
				+ COL_ID+" NVARCHAR PRIMARY KEY, "
				+ COL_EID+" NVARCHAR, "
				+ COL_NAME+" NVARCHAR, "
				+ COL_PHONE+" NVARCHAR, "
				+ COL_EMAIL+" NVARCHAR, "
				+ COL_PASSWORD+" NVARCHAR, "
				+ COL_GROUP_IDS +" TEXT, "
				+ COL_GCM_ID + " NVARCHAR, "
				+ COL_RCT_GROUP + " NVARCHAR, "
				+ COL_DRIVER_PHONE + " NVARCHAR, "
				+ COL_TS_CREATED + " INTEGER DEFAULT 0,"
				+ COL_LEVEL + " INTEGER"
				+ ");");
	}

	public static User GetByID(Context context, String id) {
		Uri viewUri = Uri
				.withAppendedPath(MyProvider.USER_CONTENT_URI, id);

		Cursor c = context.getContentResolver().query(viewUri,
				ALL_COLS, null, null, null);

		User user = null;
		// Returns null when no row matches the id appended to the user URI.
		if (c != null && c.moveToFirst()) 
			user = new User(c);
		
		c.close();
		
		return user;
	}
}
