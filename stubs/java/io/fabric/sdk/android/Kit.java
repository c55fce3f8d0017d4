// Stand-in for Fabric (not served by any registry): crash reporting is not sent anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
