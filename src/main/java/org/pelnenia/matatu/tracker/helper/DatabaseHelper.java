/*
 * Keeps one SQLite helper per application context and opens the writable database as soon as the
 * helper is built, exposing it as mdb. A fresh install gets the four tables from each model's
 * CreateTable, and an upgrade from below version 28 runs one added-column statement.
 */
package org.pelnenia.matatu.tracker.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.pelnenia.matatu.tracker.SQLiteSets;
import org.pelnenia.matatu.tracker.objects.Alarm;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.objects.Vehicle;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tracker.db";
	/**
	 * Raising this makes onUpgrade run on existing installs; each step there is guarded by the old
	 * version it applies to.
	 */
	private static final int DATABASE_VERSION = 28;

	private static DatabaseHelper sInstance;
	private final Context context;
	public SQLiteDatabase mdb;

	public static synchronized DatabaseHelper getInstance(Context context) {
		// one helper for the application
		if (sInstance == null || sInstance.context != context.getApplicationContext()) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Opening here runs onCreate or onUpgrade during getInstance rather than at the first
		// query.
		mdb = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Vehicle.CreateTable(db);
		User.CreateTable(db);
		Alarm.CreateTable(db);
		SensorRecord.CreateTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A fresh install runs onCreate instead of this, so only installs older than 28 execute
		// the statement.
		if (oldVersion < 28) {
			db.execSQL(SQLiteSets.V28_ADD_CREATE_COL);
		}
	}
}
