/*
 * On each broadcast it reloads preferences. Only when a user is signed in and the daily-report
 * reminder is on does it schedule the reminder at its saved time.
 */
package org.pelnenia.matatu.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.pelnenia.matatu.tracker.App;
import org.pelnenia.matatu.tracker.TPref;

/**
 * Schedules the daily report reminder again after the device restarts.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		App app = App.getInstance();
		TPref.loadPreferences(app);
		if (app.user != null && TPref.nsv_reminder) {
			app.scheduleAlarm(TPref.nsv_reminder_time);
		}
	}
}
