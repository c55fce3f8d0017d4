// Stand-in for Google Maps (a renderer that needs Play services): keeps what the app sets on the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Calls here only store values; showInfoWindow sets a flag rather than drawing a window.
 */
public class Marker {
	private final GoogleMap map;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private boolean visible = true;
	public boolean infoWindowShown;

	public Marker(GoogleMap map, MarkerOptions o) {
		this.map = map;
		position = o.position;
		title = o.title;
		snippet = o.snippet;
		icon = o.icon;
	}

	public LatLng getPosition() { return position; }
	public void setPosition(LatLng position) { this.position = position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public void setSnippet(String snippet) { this.snippet = snippet; }
	public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public void showInfoWindow() { infoWindowShown = true; }
	public void remove() { map.markers.remove(this); }
}
