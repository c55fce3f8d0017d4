// Stand-in for Fabric (not served by any registry): crash reporting is not sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
