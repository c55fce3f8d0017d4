/*
 * Response body whose data holds one Alarm together with its list of RecordJSON records.
 */
package org.pelnenia.matatu.tracker.responses;

import java.util.List;

import org.pelnenia.matatu.tracker.objects.Alarm;

public class AlarmResponseJSON extends BaseJSONResponse {
	public Data data;

	AlarmResponseJSON() {}

	public class Data {
		public Alarm alarm;
		public List<RecordJSON> records;
	}
}
