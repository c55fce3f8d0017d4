package org.pelnenia.matatu.tracker.responses;

import java.util.List;

import org.pelnenia.matatu.tracker.objects.Alarm;
import org.pelnenia.matatu.tracker.objects.Analysis;
import org.pelnenia.matatu.tracker.objects.Sensor;

/**
 * Single-sensor reply. The nested subclass lets optional alarms, analyses and records parse
 * alongside the plain sensor fields.
 */
public class SensorResponseJSON extends BaseJSONResponse {
	public Data data;
	
	SensorResponseJSON() {}
	
	public class Data {
		public SensorWithData  sensor;
		
		public class SensorWithData extends Sensor {
			// different compositions of the sensor JSON also include various pieces of information.  
			// we stick this all here as dummy variables in case they appear - they should be ignored when
			// deserializing the regular Sensor object
			public List<Alarm> alarms;
			public List<Analysis> analyses;
			public List<RecordJSON> records;
			
			/**
			 * Ignores every argument, so all fields keep their defaults.
			 */
			public SensorWithData(int type, String key, long ts_updated, long ts_refresh, double lat, double lon, double bearing, List<String> group_ids) {}
		}
	}
}
