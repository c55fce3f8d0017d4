/*
 * Shared success flag, numeric code and message inherited by the response types.
 */
package org.pelnenia.matatu.tracker.responses;

public class BaseJSONResponse {
	public static final int CODE_SENSOR_NOT_FOUND = 6;
	
	public boolean success;
	public int code;
	public String message;
	
	BaseJSONResponse() {}
}
