/*
 * Response body whose data field carries a single Analysis object.
 */
package org.pelnenia.matatu.tracker.responses;

import org.pelnenia.matatu.tracker.objects.Analysis;

public class AnalysisResponseJSON extends BaseJSONResponse {
	public Data data;
	
	AnalysisResponseJSON() {}
	
	public class Data {
		public Analysis analysis;
	}
}
