/*
 * Checks several app rules: full access by RCT group and account age, which day a report counts
 * for around the cutoff hour, how vehicles are matched to a user's group ids, that record values
 * keep their order and content through a save and reload, and that the upgrade from database
 * version 27 adds the Created column to existing user rows.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.objects.Vehicle;

public class RulesTest extends AppTestBase {

	/**
	 * Builds a user whose only group is 301; a negative days_old leaves ts_created at 0, otherwise
	 * ts_created is set that many days of 86400000 ms before now, so 200 days puts it
	 * 17,280,000,000 ms back.
	 */
	private static User user(String rct_group, long days_old) {
		User u = new User("101", "5001", "A", "a@mail.example", "2547", "pw", Arrays.asList("301"), null, 1, rct_group, null);
		u.ts_created = days_old < 0 ? 0 : Util.nowTimestampMs() - days_old * 86400000L;
		return u;
	}

	@Test
	public void fullAccessIsForTheInterventionGroupOrAfterSixMonths() {
		assertTrue(user("intervention", -1).has_full_access());
		assertTrue(user("test", 5).has_full_access());
		// A control user with ts_created 0 is refused, so a zero creation time does not count as
		// an old account; only the 200-day control user passes.
		assertFalse(user("control", -1).has_full_access());
		assertFalse(user("control", 20).has_full_access());
		assertTrue(user("control", 200).has_full_access());
	}

	@Test
	public void reportsBeforeTheCutOffHourAreForTheDayBefore() {
		Calendar c = Calendar.getInstance();
		// Calendar.set leaves the current seconds and milliseconds in place, so this is within the
		// last minute before the cutoff hour, which still counts as the day before.
		c.set(2027, Calendar.JANUARY, 5, Constants.NSV_DAY_CUTOFF_HOUR - 1, 59);
		String[] morning = app.getReportDate(c.getTimeInMillis());
		assertEquals("2027-01-04", morning[1]);
		assertTrue(morning[0].startsWith("Yesterday - "));
		// Exactly on the cutoff hour the report date moves to the same day, so the boundary hour
		// belongs to the new day.
		c.set(Calendar.HOUR_OF_DAY, Constants.NSV_DAY_CUTOFF_HOUR);
		c.set(Calendar.MINUTE, 0);
		String[] noon = app.getReportDate(c.getTimeInMillis());
		assertEquals("2027-01-05", noon[1]);
		assertTrue(noon[0].startsWith("Today - "));
	}

	@Test
	public void vehiclesAreMatchedByWholeGroupIds() {
		// Only k1 lists 301 itself; k2's 3011 contains 301 as text, and every vehicle also lists
		// 9, so a match has to compare whole ids inside a list of several.
		for (String[] v : new String[][] { { "k1", "301" }, { "k2", "3011" }, { "k3", "130" } }) {
			new Vehicle(v[0], v[0], v[0], 0, v[0], 0, 0, 1, 1, 0, 0, Arrays.asList("9", v[1]), 0, 0, 0, 0, 0).SaveToDB(app, app.dbHelper);
		}
		Cursor c = user("intervention", -1).fetchVehiclesCursor(app);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		Vehicle v = new Vehicle(c);
		assertEquals("k1", v.key);
		assertEquals(Arrays.asList("9", "301"), v.group_ids);
		// deleteMyVehicles returns the number of rows it removed, here only the one matching
		// vehicle.
		assertEquals(1, user("intervention", -1).deleteMyVehicles(app));
	}

	@Test
	public void recordValuesKeepTheirPlacesThroughTheStore() {
		SensorRecord r = new SensorRecord("101_NSV");
		r.add_data("nsv_open", "");
		// An empty value and a value with its pipe stripped (5|000 becomes 5000) must both come
		// back at their own positions.
		r.add_data("nsv_target", Util.strip_pipes("5|000"));
		r.SaveToDB(app, app.dbHelper);
		SensorRecord back = SensorRecord.Get(app, r.id);
		assertEquals(Arrays.asList("nsv_open", "nsv_target"), back.prop_names);
		assertEquals(Arrays.asList("", "5000"), back.prop_values);
	}

	@Test
	public void upgradeFromVersion27AddsTheCreatedColumn() {
		// An in-memory database holds the Users table in its version 27 shape with one existing
		// row, so the upgrade must give that row a Created value of 0.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Users (_id NVARCHAR PRIMARY KEY, Name NVARCHAR)");
		db.execSQL("INSERT INTO Users (_id, Name) VALUES ('7', 'old')");
		app.dbHelper.onUpgrade(db, 27, 28);
		Cursor c = db.rawQuery("SELECT Created FROM Users", null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getLong(0));
		c.close();
	}
}
