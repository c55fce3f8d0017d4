/*
 * Holds the app's preference keys and a static in-memory copy of their values. loadPreferences
 * fills the static fields from the default shared preferences, with every feed and push toggle
 * defaulting to true and the reminder time to "22:00". The three setters write a single key and
 * commit it at once, but do not touch the static fields, so code reading those fields sees a new
 * value only after loadPreferences runs again. The key strings match the literals used by the
 * settings screen, so renaming one side breaks the link.
 */
package org.pelnenia.matatu.tracker;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TPref {
	public static final String LAST_SYNC_TS = "LAST_SYNC_TS";
	/**
	 * The stored key is "LOGGED_IN_UID", not the constant's name.
	 */
	public static final String LOGGED_UID = "LOGGED_IN_UID";
	public static final String LAST_ACCOUNT_SIGNIN = "LAST_ACCOUNT";
	public static final String SENT_TOKEN = "SENT_TOKEN";

	public static final String ACCEL_FEED = "ACCEL_FEED";
	public static final String BRAKE_FEED = "BRAKE_FEED";
	public static final String SPEED_FEED = "SPEED_FEED";
	public static final String ARR_FEED = "ARR_FEED";
	public static final String IGN_FEED = "IGN_FEED";
	public static final String ACCEL_PUSH = "ACCEL_PUSH";
	public static final String BRAKE_PUSH = "BRAKE_PUSH";
	public static final String SPEED_PUSH = "SPEED_PUSH";
	public static final String ARR_PUSH = "ARR_PUSH";
	public static final String IGN_PUSH = "IGN_PUSH";
	public static final String NP_PUSH = "NP_PUSH";
	public static final String NSV_REMINDER = "NSV_REMINDER";
	public static final String NSV_REMINDER_TIME = "NSV_REMINDER_TIME";
	public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";

	/**
	 * Plain static fields, filled by loadPreferences and shared by all callers.
	 */
	public static int last_sync_ts;
	public static int last_rt_sync_ts;
	public static String logged_uid;
	public static boolean accel_feed, brake_feed, speed_feed, ign_feed, arr_feed;
	public static boolean accel_push, brake_push, speed_push, ign_push, arr_push;
	public static boolean nsv_reminder;
	public static String nsv_reminder_time;
	public static String last_account_signin;
	public static String sent_token;
	public static boolean sent_token_to_server;

	public static void loadPreferences(App c){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);

		TPref.last_sync_ts = sharedPrefs.getInt(LAST_SYNC_TS, 0);
		TPref.logged_uid = sharedPrefs.getString(LOGGED_UID, null);
		// Defaults of true mean that a fresh install has every feed and push alert switched on
		// until the user changes it.
		TPref.accel_feed = sharedPrefs.getBoolean(ACCEL_FEED, true);
		TPref.accel_push = sharedPrefs.getBoolean(ACCEL_PUSH, true);
		TPref.brake_feed = sharedPrefs.getBoolean(BRAKE_FEED, true);
		TPref.brake_push = sharedPrefs.getBoolean(BRAKE_PUSH, true);
		TPref.speed_feed = sharedPrefs.getBoolean(SPEED_FEED, true);
		TPref.speed_push = sharedPrefs.getBoolean(SPEED_PUSH, true);
		TPref.ign_feed = sharedPrefs.getBoolean(IGN_FEED, true);
		TPref.ign_push = sharedPrefs.getBoolean(IGN_PUSH, true);
		TPref.arr_feed = sharedPrefs.getBoolean(ARR_FEED, true);
		TPref.arr_push = sharedPrefs.getBoolean(ARR_PUSH, true);
		TPref.nsv_reminder = sharedPrefs.getBoolean(NSV_REMINDER, true);
		TPref.nsv_reminder_time = sharedPrefs.getString(NSV_REMINDER_TIME, "22:00");

		// An empty string, not null, stands for "no previous sign-in" and "no token sent yet".
		TPref.last_account_signin = sharedPrefs.getString(LAST_ACCOUNT_SIGNIN, "");

		TPref.sent_token = sharedPrefs.getString(SENT_TOKEN, "");
	}


	public static void setStringPreference(App s, String key, String value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(s).edit();
		e.putString(key, value);
		// commit() writes synchronously, so the value is on disk when the method returns.
		e.commit();
	}


	public static void setIntPreference(App s, String key, int value){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(s).edit();
		e.putInt(key, value);
		e.commit();
	}

	public static void setBooleanPreference(App s, String key, boolean value){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(s).edit();
		e.putBoolean(key, value);
		e.commit();
	}

}
