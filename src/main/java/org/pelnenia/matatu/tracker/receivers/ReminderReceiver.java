package org.pelnenia.matatu.tracker.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import org.pelnenia.matatu.tracker.App;
import org.pelnenia.matatu.tracker.MainActivity;

/**
 * Daily report reminder, shown only while App reports the current NSV as not saved.
 */
public class ReminderReceiver extends BroadcastReceiver {
	
	/**
	 * Send the user a notification reminding them to fill out their daily report if they 
	 * haven't already done so.
	 */
	private App app;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		app = App.getInstance();
		Log.d("TRACKER", "Received reminder broadcast...");
		// Once the report is saved, further broadcasts are logged and produce no notification.
		if (!app.currentNSVSaved(context)) {

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context);
			mBuilder.setContentTitle("Please Complete Your Daily Report");
			mBuilder.setContentText("And get your 40/-!");
			mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
			// Tapping the notification also dismisses it.
			mBuilder.setAutoCancel(true);
			
			// fire off a notification to the user
			mBuilder.setVibrate(new long[] {500, 500, 500, 1000});
			Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(notificationSound);
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			
			// Create an Intent for the activity you want to start
			Intent resultIntent = new Intent(context, MainActivity.class);
			// goto_menu_id picks the screen MainActivity opens, so the key and value must stay in
			// step with it.
			resultIntent.putExtra("goto_menu_id", MainActivity.MENU_DAILY_REPORT);
			// Create the stack builder and add the intent, which inflates the
			// back stack
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the declared parent activities so that Back from the opened screen goes to its
			// parent rather than leaving the app.
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// Get the PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
					0, PendingIntent.FLAG_UPDATE_CURRENT);
			// FLAG_UPDATE_CURRENT puts the newest extras into an already existing pending intent
			// for request code 0.
			mBuilder.setContentIntent(resultPendingIntent);
			// the notification id allows updating the notification later on.
			mNotificationManager.notify(1, mBuilder.build());
			
		} else {
			Log.d("TRACKER", "NSV already saved, not reminding");
		}
	}
}
