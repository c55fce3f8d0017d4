/*
 * Receives push messages, and only when the current user has full access and is subscribed to the
 * message's rule does it post a system notification. Preferences are reloaded into the shared App
 * before each check, so subscription state saved since the last message is used. Tapping the
 * notification opens DashActivity, which is handed the sensor key when the message carried one.
 */
package org.pelnenia.matatu.tracker.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.pelnenia.matatu.tracker.App;
import org.pelnenia.matatu.tracker.DashActivity;
import org.pelnenia.matatu.tracker.TPref;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
	private App app;
	
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	// The App singleton is fetched fresh for each message instead of being cached once for the
    	// service.
    	this.app = App.getInstance();
    	
    	TPref.loadPreferences(this.app);
        String message = data.getString("message");
        String rule_id = data.getString("rule_id");
        // Any of these three keys may be absent, in which case getString returns null. A null
        // sensor_key is handled in sendNotification.
        String sensor_key = data.getString("sensor_key");

        Log.d("TRACKER", "Rule ID: "+rule_id);
        Log.d("TRACKER", "Message: "+message);


        boolean send = false;

        // The checks run in order, so a null user stops evaluation before has_full_access or
        // subscribed_to_push are called.
        if(this.app.user != null && this.app.user.has_full_access() && this.app.subscribed_to_push(rule_id, message)) {
            Log.d(TAG, "Subscribed, sending...");

           send = true;
        }

        if(send) {
          sendNotification(message, sensor_key);
        } else {
      	    Log.d("TRACKER", "Not subscribed to incoming notification");
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String sensor_key) {
        Intent intent = new Intent(this, DashActivity.class);
        // The extra is added only when present, so DashActivity sees no VKEY at all for messages
        // without a sensor.
        if(sensor_key != null) {
          intent.putExtra("VKEY", sensor_key);
        }
        // CLEAR_TOP makes an existing DashActivity on the back stack come forward, and the
        // activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets the PendingIntent be sent only once, and auto-cancel removes the
        // notification when it is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new notification replaces the one before it, so only the
        // latest message is shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
