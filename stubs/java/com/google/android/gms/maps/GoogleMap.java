// Stand-in for Google Maps (a renderer that needs Play services): keeps what the app sets on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public LatLng cameraTarget;
	public int mapType = MAP_TYPE_NORMAL;
	public boolean myLocation;
	private final UiSettings uiSettings = new UiSettings();

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(this, options);
		polylines.add(p);
		return p;
	}

	/**
	 * Only the target is kept and the zoom in the update is ignored, unlike Google Maps, which
	 * applies the zoom as well.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
