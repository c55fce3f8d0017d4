// Stand-in for Google Cloud Messaging (not served by any registry): no push service is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

/** Keeps this install's topic subscriptions in its own preferences. */
public class GcmPubSub {
	private final SharedPreferences prefs;

	private GcmPubSub(Context context) {
		prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	public void subscribe(String token, String topic, Bundle extras) throws IOException {
		if (token == null || !topic.startsWith("/topics/")) throw new IOException("INVALID_PARAMETERS");
		prefs.edit().putBoolean("topic:" + topic, true).apply();
	}
}
