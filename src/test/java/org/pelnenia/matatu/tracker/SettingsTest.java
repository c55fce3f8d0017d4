/*
 * Drives the settings screen, password change, data cleanup, push registration, incoming push
 * messages and boot handling against the stub server in TrackerServer. It checks both what reaches
 * the server and what is left on the device. Most tests sign in through AppTestBase, build
 * SettingsActivity or a service with Robolectric, act on it, then use waitFor or waitForToast
 * until the server call has landed before asserting.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.gcm.MyGcmListenerService;
import org.pelnenia.matatu.tracker.gcm.RegistrationIntentService;
import org.pelnenia.matatu.tracker.objects.Alarm;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.receivers.BootReceiver;
import stubserver.TrackerServer;

public class SettingsTest extends AppTestBase {

	/**
	 * Runs the whole activity lifecycle through setup so the preference fragment pf is in place
	 * before any preference is looked up.
	 */
	private SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/**
	 * Assumes the key exists and is a CheckBoxPreference; any other key makes this throw.
	 */
	private static void check(SettingsActivity s, String key, boolean on) {
		((CheckBoxPreference) s.pf.findPreference(key)).setChecked(on);
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The settings screen turns BootReceiver on or off together with the reminder, so its package
	 * state shows whether the reminder survives a restart.
	 */
	private int bootReceiverState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
	}

	@Test
	public void leavingSavesPushChoicesUsageRecordAndReminder() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		SettingsActivity s = settings();
		// Turns off all five push kinds and the reminder; nothing is sent until the screen is
		// left.
		for (String k : new String[] { "ACCEL_PUSH", "BRAKE_PUSH", "SPEED_PUSH", "IGN_PUSH", "ARR_PUSH", "NSV_REMINDER" }) check(s, k, false);
		s.onBackPressed();
		// The alert_channel field and the 101_APP usage record arrive separately, so the wait
		// needs both.
		waitFor(() -> TrackerServer.users.get("101").has("alert_channel") && TrackerServer.inbox.containsKey("101_APP"));
		assertEquals(0, TrackerServer.users.get("101").get("alert_channel").getAsInt());
		assertEquals("0", TrackerServer.inbox.get("101_APP").get(0).getAsJsonObject().get("accel_push").getAsString());
		// With every push off, no registration service is started, no reminder alarm is set and
		// the boot receiver is disabled.
		assertNull(shadowOf(s).getNextStartedService());
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

		// Turning only speed pushes and the reminder back on makes the channel value 3, starts
		// RegistrationIntentService and schedules the alarm again.
		s = settings();
		check(s, "SPEED_PUSH", true);
		check(s, "NSV_REMINDER", true);
		s.onBackPressed();
		waitFor(() -> TrackerServer.users.get("101").get("alert_channel").getAsInt() == 3);
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(s).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
	}

	@Test
	public void changePasswordChecksTheCurrentOneAndSavesTheNew() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		SettingsActivity s = settings();
		// Calls the click listener directly, then idles the main looper so the dialog exists
		// before it is fetched.
		s.pf.findPreference("CHANGE_PW").getOnPreferenceClickListener().onPreferenceClick(s.pf.findPreference("CHANGE_PW"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText current = d.findViewById(R.id.etPasswordCurrent);
		current.setText("guess");
		((EditText) d.findViewById(R.id.etPasswordNew)).setText("new-secret");
		// A wrong current password ends in a field error, and the same dialog and button are used
		// again for the second try.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Password doesn't match current", current.getError().toString());

		current.setText("matatu101");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Password changed");
		// The new password must be stored both in the server's user record and in the local user
		// row.
		assertEquals("new-secret", TrackerServer.users.get("101").get("password").getAsString());
		assertEquals("new-secret", User.GetByID(app, "101").password);
	}

	@Test
	public void deleteNonUserDataKeepsTheUsersOwnAndTellsTheCounts() throws Exception {
		VehicleTest.loadVehicles(this); // the user's group holds 5630000000000001 and ..02
		// One record belongs to the signed-in user 101 and one to user 102; alarm a1 is on a
		// vehicle of the user's group and a2 on ..03, which is not in it.
		SensorRecord own = new SensorRecord("101_APP");
		own.SaveToDB(app, app.dbHelper);
		new SensorRecord("102_APP").SaveToDB(app, app.dbHelper);
		new Alarm("a1", "a1", 1, 2, "Speeding", 5768755258851328L, "5630000000000001", 80).SaveToDB(app, app.dbHelper);
		new Alarm("a2", "a2", 1, 2, "Speeding", 5768755258851328L, "5630000000000003", 80).SaveToDB(app, app.dbHelper);
		SettingsActivity s = settings();
		shadowOf(s).clickMenuItem(R.id.i_delete_non_user_data);
		// One record and one alarm go, the 102 record and a2, while the user's own record and a1
		// stay.
		assertEquals(" Deleted 1 record(s) Deleted 1 alarms(s)", ShadowToast.getTextOfLatestToast());
		assertNotNull(SensorRecord.Get(app, own.id));
		assertEquals(1, app.getContentResolver().query(MyProvider.ALARM_CONTENT_URI, null, "_id=?", new String[] { "a1" }, null).getCount());
	}

	@Test
	public void pushRegistrationSendsTheTokenAndTellsWhenDone() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		// A one-slot array lets the anonymous receiver set a flag that the wait below can read.
		final boolean[] done = { false };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) { done[0] = true; }
		}, new IntentFilter("org.pelnenia.matatu.tracker.REG_COMPLETE"));
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
		waitFor(() -> done[0] && TrackerServer.users.get("101").has("gcm_reg_id"));
		// 36 characters is the length of the UUID string the InstanceID stub hands out as a token.
		assertEquals(36, TrackerServer.users.get("101").get("gcm_reg_id").getAsString().length());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SENT_TOKEN_TO_SERVER", false));
	}

	/**
	 * Feeds one push for vehicle ..01 straight into the listener service and returns the
	 * notification with id 0, or null when none was shown; cancelAll first keeps an earlier call's
	 * notification from being read again.
	 */
	private android.app.Notification push(String rule) {
		Bundle data = new Bundle();
		data.putString("message", "KBA123A: harsh acceleration");
		data.putString("rule_id", rule);
		data.putString("sensor_key", "5630000000000001");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void pushMessagesNotifyOnlySubscribedFullAccessUsers() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		// The notification opens the dashboard for the vehicle named in sensor_key.
		Intent open = shadowOf(push("5703128158568448").contentIntent).getSavedIntent();
		assertEquals(DashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5630000000000001", open.getStringExtra("VKEY"));

		// With ACCEL_PUSH off, the same rule gives no notification.
		TPref.setBooleanPreference(app, TPref.ACCEL_PUSH, false);
		assertNull(push("5703128158568448"));

		signIn("otieno@mail.example", "matatu102");
		assertNull(push("5669283816275968"));
	}

	@Test
	public void bootSchedulesTheReminderAgainForASignedInUser() throws Exception {
		// With nobody signed in, boot schedules nothing; the same broadcast after sign-in sets the
		// reminder alarm.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());

		signIn("wanjiru@mail.example", "matatu101");
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
	}
}
