/*
 * Response body for user authentication, with the User inside its data field.
 */
package org.pelnenia.matatu.tracker.responses;

import org.pelnenia.matatu.tracker.objects.User;

public class AuthenticateUserResponseJSON extends BaseJSONResponse {
	public Data data;
	
	AuthenticateUserResponseJSON() {}
	
	public class Data {
		public User user;
	}
}
