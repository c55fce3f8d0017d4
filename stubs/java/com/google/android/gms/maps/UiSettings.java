// Stand-in for Google Maps (a renderer that needs Play services): keeps what the app sets on the map.
package com.google.android.gms.maps;

public class UiSettings {
	public boolean zoomControls;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
