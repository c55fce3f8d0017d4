/*
 * Holds one record decoded from the server's JSON and turns its point into a map LatLng, latitude
 * first.
 */
package org.pelnenia.matatu.tracker.responses;

import com.google.android.gms.maps.model.LatLng;

import org.pelnenia.matatu.tracker.helper.Util;

/**
 * One sensor record: its key name, time, GeoJSON point (longitude first), bearing and speed.
 */
public class RecordJSON {
	public String kn;
	public long ts;
	public LineStringJSON.Point location;
	public double bearing;
	public double speed;

	RecordJSON() {}

	public LatLng getLocation() {
		// A record without a point yields null, which draw_route skips.
		if (location == null || location.coordinates == null) return null;
		// Coordinates arrive as strings; a non-numeric one throws NumberFormatException.
		return new LatLng(Double.parseDouble(location.coordinates[1]), Double.parseDouble(location.coordinates[0]));
	}

	public double getBearing() {
		return bearing;
	}

	public double getSpeed() {
		return speed;
	}

	public String readable() {
		// Gives the device-time hour and the rounded speed, e.g. "14:05 | 43 km/h".
		return Util.print_time(ts) + " | " + Util.printVelocity(speed);
	}
}
