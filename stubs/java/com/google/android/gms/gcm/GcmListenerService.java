// Stand-in for Google Cloud Messaging (not served by any registry): no push service is reached.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands each message intent that starts the service to onMessageReceived. */
public abstract class GcmListenerService extends Service {
	public abstract void onMessageReceived(String from, android.os.Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
