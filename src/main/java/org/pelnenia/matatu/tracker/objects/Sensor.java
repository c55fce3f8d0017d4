/*
 * Plain sensor record with position and groups that converts to a Vehicle, passing kn in two
 * slots, stamping the current time and zeroing the remaining numeric fields.
 */
package org.pelnenia.matatu.tracker.objects;

import java.util.List;

import org.pelnenia.matatu.tracker.helper.Util;

public class Sensor {	
	public String key;
	public int    id;
	public String kn;
	public String name;
	public long ts_created;
	public long ts_updated;
	public List<String> group_ids;
	
	public double lat, lon, bearing;

	public Vehicle toVehicle() {
		return new Vehicle(this.key, this.kn, this.name, 0 /* type */, this.kn,this.ts_updated, Util.nowTimestampMs(), this.lat, this.lon, 
				this.bearing, 0.0 /* speed */, this.group_ids, 0L /* time_in_state */, 0.0 /* odometer */, 0, 0, 0);
	}
}
