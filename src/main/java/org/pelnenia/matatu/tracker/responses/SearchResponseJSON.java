/*
 * Search response whose data lists results, each with an id, a type and a label.
 */
package org.pelnenia.matatu.tracker.responses;

import java.util.List;

public class SearchResponseJSON extends BaseJSONResponse {
	public Data data;

	SearchResponseJSON() {}

	public class Data {
		public List<Result> results;
	}

	public class Result {
		public String id, type, label;
	}
}
