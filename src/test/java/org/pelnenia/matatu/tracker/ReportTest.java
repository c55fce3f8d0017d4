/*
 * Robolectric tests of the daily report, the NSVFragment shown as MainActivity's frag2. They cover
 * a full on-road report saved and uploaded, and an off-road report with its reason and a new
 * driver picked from contacts. They check the order of validation messages, with nothing saved
 * until every check passes, and the target and revenue confirmation dialogs. Further tests cover
 * the about dialog, which day a report belongs to, and the reminder that notifies only while no
 * report for the day exists. Uploads are read from TrackerServer's inbox under 101_NSV.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.receivers.ReminderReceiver;
import stubserver.TrackerServer;

public class ReportTest extends AppTestBase {
	/**
	 * Set by openReport or by the test itself, and used for menu clicks and activity results.
	 */
	private MainActivity main;

	/** Opens the daily report as the reminder's notification does. */
	private View openReport() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		// frag2 is the tag the report fragment is found under, both here and after a drawer click.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("goto_menu_id", 2)).setup().get();
		return main.getSupportFragmentManager().findFragmentByTag("frag2").getView();
	}

	private static void set(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	private static void choose(View v, int id, int position) {
		((Spinner) v.findViewById(id)).setSelection(position);
	}

	private static void save(View v) {
		v.findViewById(R.id.btnSave).performClick();
	}

	/**
	 * Waits for the first upload under 101_NSV and returns it as JSON.
	 */
	private JsonObject uploaded() throws Exception {
		waitFor(() -> TrackerServer.inbox.containsKey("101_NSV"));
		return TrackerServer.inbox.get("101_NSV").get(0).getAsJsonObject();
	}

	@Test
	public void drawerOpensTheReportAndAnOnRoadReportIsSavedAndUploaded() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// Index 2 of the drawer opens the report; the idle lets the fragment transaction run
		// before frag2 is looked up.
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View v = main.getSupportFragmentManager().findFragmentByTag("frag2").getView();

		// Position 1 means on the road, uploaded as nsv_on_road "1".
		choose(v, R.id.spOnOrOff, 1);
		set(v, R.id.etTarget, "5000");
		set(v, R.id.etRevenue, "4500");
		set(v, R.id.etSpendRepairs, "800");
		set(v, R.id.etRepairsOwnerShare, "300");
		// The happy face is uploaded as nsv_driver_perf "1".
		v.findViewById(R.id.ibPerfHappy).performClick();
		choose(v, R.id.spDriver, 3);
		set(v, R.id.etOpenEnded, "A good day");
		save(v);

		// After saving, the submitted panel replaces the form.
		assertEquals(View.VISIBLE, v.findViewById(R.id.llSubmitted).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.llReport).getVisibility());
		JsonObject r = uploaded();
		assertEquals("1", r.get("nsv_on_road").getAsString());
		assertEquals("4500", r.get("nsv_revenue").getAsString());
		assertEquals("300", r.get("nsv_repair_oshare").getAsString());
		assertEquals("1", r.get("nsv_driver_perf").getAsString());
		// nsv_rdate is the ISO date of the day the report is for, as getReportDate gives it in
		// index 1.
		assertEquals(app.getReportDate()[1], r.get("nsv_rdate").getAsString());
	}

	@Test
	public void offRoadReportTakesItsReasonAndTheNewDriverFromContacts() throws Exception {
		View v = openReport();
		// One row holding a display name and a number, the two columns read back from the picked
		// contact.
		MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
		contact.addRow(new Object[] { "Juma Mwangi", "0733000111" });
		// ContactsStub serves the contacts authority and answers every query with the test's
		// cursor.
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		ContactsStub.cursor = contact;

		// Position 2 means off the road, uploaded as nsv_on_road "0"; the reason's position 2 is
		// uploaded as nsv_why_off "2".
		choose(v, R.id.spOnOrOff, 2);
		choose(v, R.id.spWhyOff, 2);
		set(v, R.id.etOffAccident, "Hit by a lorry");
		// Driver position 1 is uploaded as nsv_new_driver_q "1" and needs a new driver's name.
		choose(v, R.id.spDriver, 1);
		v.findViewById(R.id.btnChooseDriver).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The URI only routes to ContactsStub; its path doesn't matter because query ignores it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		// Name and number are joined with " - " into the new-driver field.
		assertEquals("Juma Mwangi - 0733000111", ((EditText) v.findViewById(R.id.etNewDriver)).getText().toString());
		save(v);

		JsonObject r = uploaded();
		assertEquals("0", r.get("nsv_on_road").getAsString());
		assertEquals("2", r.get("nsv_why_off").getAsString());
		assertEquals("Hit by a lorry", r.get("nsv_off_detail").getAsString());
		assertEquals("Juma Mwangi - 0733000111", r.get("nsv_new_driver").getAsString());
		assertEquals("1", r.get("nsv_new_driver_q").getAsString());
	}

	public static class ContactsStub extends ContentProvider {
		/**
		 * Static so the test can set the cursor after Robolectric has created the provider.
		 */
		static Cursor cursor;
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores every argument and returns the test's cursor.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void saveChecksEachAnswerAndSavesNothingUntilAllPass() throws Exception {
		View v = openReport();
		save(v);
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());

		choose(v, R.id.spOnOrOff, 1);
		save(v);
		// For an on-road report without a target, the error lands on the TextInputLayout, not the
		// EditText.
		assertEquals("Invalid response", ((TextInputLayout) v.findViewById(R.id.tilTarget)).getError().toString());

		set(v, R.id.etTarget, "5000");
		set(v, R.id.etRevenue, "4000");
		set(v, R.id.etSpendRepairs, "500");
		set(v, R.id.etRepairsOwnerShare, "600");
		// An owner share of 600 against 500 spent fails this check.
		save(v);
		assertEquals("Your share of expenses can't be more than the amount spent", ShadowToast.getTextOfLatestToast());

		set(v, R.id.etRepairsOwnerShare, "500");
		save(v);
		assertEquals("Please choose driver performance", ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.ibPerfSad).performClick();
		save(v);
		// With performance chosen, the unanswered driver question brings back the general message.
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());

		choose(v, R.id.spDriver, 2);
		save(v);
		// Driver position 2 needs a new driver, and the empty field is flagged on tilNewDriver.
		assertEquals("Invalid response", ((TextInputLayout) v.findViewById(R.id.tilNewDriver)).getError().toString());

		choose(v, R.id.spOnOrOff, 2);
		save(v);
		// Off the road with no reason chosen gives the general message again.
		assertEquals("Please answer all questions", ShadowToast.getTextOfLatestToast());
		// After every failed save, no report is stored and the form is still shown.
		assertNull(SensorRecord.LatestNSV(app, app));
		assertEquals(View.VISIBLE, v.findViewById(R.id.llReport).getVisibility());
	}

	@Test
	public void targetAndRevenueAreDoubleChecked() throws Exception {
		View v = openReport();
		NSVFragment f = (NSVFragment) main.getSupportFragmentManager().findFragmentByTag("frag2");
		// Each case is target, revenue and the expected dialog title or message, null meaning no
		// dialog. Empty revenue asks nothing. Revenue of 4000 against a 500 target asks to confirm
		// the target, and 200 against 5000 asks to confirm the revenue. 6000 above 5000, and 2000
		// below half of 5000, each ask for confirmation. 4000 against 5000 passes.
		String[][] cases = {
				{ "5000", "", null },
				{ "500", "4000", "Confirm target" },
				{ "5000", "200", "Confirm revenue" },
				{ "5000", "6000", "Are you sure that the driver gave you more than the target?" },
				{ "5000", "2000", "Are you sure the driver gave you less than half the target?" },
				{ "5000", "4000", null } };
		for (String[] c : cases) {
			// Resetting clears earlier dialogs, so a null latest dialog means this case showed
			// none.
			ShadowAlertDialog.reset();
			set(v, R.id.etTarget, c[0]);
			set(v, R.id.etRevenue, c[1]);
			f.validate_target_revenue();
			android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (c[2] == null) {
				assertNull(c[1], d);
			} else {
				ShadowAlertDialog s = shadowOf(d);
				// The text may sit in the title or the message, so either is accepted.
				assertTrue(c[2], s.getTitle().toString().equals(c[2]) || s.getMessage().toString().equals(c[2]));
			}
		}
	}

	@Test
	public void aboutMenuExplainsDailyReports() throws Exception {
		openReport();
		shadowOf(main).clickMenuItem(R.id.i_about);
		assertEquals("About Daily Reports", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void anEveningReportOnAOneDigitDayIsForToday() throws Exception {
		View v = openReport();
		String question = ((TextView) v.findViewById(R.id.tvRevenue)).getText().toString();
		// Before NSV_DAY_CUTOFF_HOUR the report is for yesterday, so the question ends "
		// yesterday?"; from that hour on it ends " today?".
		boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < Constants.NSV_DAY_CUTOFF_HOUR;
		assertTrue(question, question.endsWith(morning ? " yesterday?" : " today?"));

		// the question compares the report date with today's ISO date, so both must be written alike
		Calendar c = Calendar.getInstance();
		// An evening time is past the cutoff, so the report date is that same day; a one-digit day
		// checks that both dates are zero-padded alike.
		c.set(2027, Calendar.JANUARY, 5, 20, 30);
		assertEquals(org.pelnenia.matatu.tracker.helper.Util.print_iso_date(c.getTimeInMillis()), app.getReportDate(c.getTimeInMillis())[1]);
	}

	@Test
	public void reminderNotifiesOnlyWhileTodaysReportIsMissing() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no report saved, the receiver posts notification 1, whose intent opens MainActivity
		// at the daily report.
		new ReminderReceiver().onReceive(app, new Intent());
		android.app.Notification n = shadowOf(nm).getNotification(1);
		Intent open = shadowOf(n.contentIntent).getSavedIntents()[0];
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(MainActivity.MENU_DAILY_REPORT, open.getIntExtra("goto_menu_id", 0));

		// Cancelling first means any notification found afterwards was posted by the second
		// broadcast.
		nm.cancelAll();
		// A record under the user's NSV sensor key counts as today's report, so the next broadcast
		// posts nothing.
		SensorRecord report = new SensorRecord(SensorRecord.sensor_key_name(app.user, SensorRecord.TYPE_NSV));
		report.SaveToDB(app, app.dbHelper);
		new ReminderReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(nm).getNotification(1));
		assertFalse(shadowOf(nm).getAllNotifications().size() > 0);
	}
}
