// Stand-in for Google Maps (a renderer that needs Play services): keeps what the app sets on the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final GoogleMap map;
	private final List<LatLng> points;
	private int color;

	public Polyline(GoogleMap map, PolylineOptions o) {
		this.map = map;
		points = new ArrayList<LatLng>(o.points);
		color = o.color;
	}

	public List<LatLng> getPoints() { return points; }
	public void setColor(int color) { this.color = color; }
	public void remove() { map.polylines.remove(this); }
}
