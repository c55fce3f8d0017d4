/*
 * Runs on the IntentService worker thread to get a GCM instance-ID token and to send it to the
 * app's server when it differs from the stored one. It then subscribes the token to each topic in
 * TOPICS. The outcome is recorded as a boolean preference, and a local REG_COMPLETE broadcast
 * follows either way so that listeners can read that flag.
 */
package org.pelnenia.matatu.tracker.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.pelnenia.matatu.tracker.App;

public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"alerts"};

    public RegistrationIntentService() {
        // The string names the worker thread created by IntentService.
        super("TRACKER");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                    null);
            Log.i("TRACKER", "GCM Registration Token received");

            // Check if sent token to servers already
            String sentToken = sharedPreferences.getString("SENT_TOKEN", "");
            // When nothing is stored under SENT_TOKEN, the default value is returned and the
            // comparison decides whether to send. A token equal to the stored one skips the server
            // call.
            if (!sentToken.equals(token)) {
              sendRegistrationToServer(token);
            }

            // Subscribe to topic channels
            subscribeTopics(token);

            //Success: Store state
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
        } catch (Exception e) {
            Log.d("TRACKER", "Failed to complete token refresh", e);
            //Failed: store state
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
        }

        //Notify LocalBroadcastManager
        Intent registrationComplete = new Intent("org.pelnenia.matatu.tracker.REG_COMPLETE");
        // Sent after both the success and failure paths, so a receiver must check
        // SENT_TOKEN_TO_SERVER to learn the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void sendRegistrationToServer(String token) {
        final App app = App.getInstance();
        Log.d("TRACKER", "Sending GCM token to server...");
        // Delivery of the token is left to the App's rest client.
        app.rest.SendGCMConnection(this, token);
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each topic name is prefixed with "/topics/", so "alerts" becomes "/topics/alerts".
            // An IOException here ends the loop and goes to the catch in onHandleIntent.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
