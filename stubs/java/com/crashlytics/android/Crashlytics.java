// Stand-in for Crashlytics (not served by any registry): crash reporting is not sent anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
