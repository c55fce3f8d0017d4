/*
 * Response body whose data field holds a list of RecordJSON history records.
 */
package org.pelnenia.matatu.tracker.responses;

import java.util.List;

public class HistoryResponseJSON extends BaseJSONResponse{
	public Data data;
	
	HistoryResponseJSON() {}
	
	public class Data {
		public List<RecordJSON> records;
	}
}
