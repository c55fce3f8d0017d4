/*
 * Response body whose data field carries the list of returned Sensor objects.
 */
package org.pelnenia.matatu.tracker.responses;

import java.util.List;

import org.pelnenia.matatu.tracker.objects.Sensor;

public class SensorListResponseJSON extends BaseJSONResponse {
	public Data data;
	
	SensorListResponseJSON() {}
	
	public class Data {
		public List<Sensor> sensors;
	}
}
