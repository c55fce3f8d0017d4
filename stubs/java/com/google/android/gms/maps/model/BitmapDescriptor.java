// Stand-in for Google Maps (a renderer that needs Play services): keeps what the app sets on the map.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	/** A drawable resource id, or for a default marker its hue. */
	public final int resource;
	public final float hue;

	BitmapDescriptor(int resource, float hue) {
		this.resource = resource;
		this.hue = hue;
	}
}
