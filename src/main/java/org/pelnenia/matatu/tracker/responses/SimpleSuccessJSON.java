/*
 * Minimal success flag and message, without the code field of BaseJSONResponse.
 */
package org.pelnenia.matatu.tracker.responses;

public class SimpleSuccessJSON {

	public boolean success;
	public String message;
	
	SimpleSuccessJSON() {}
}
