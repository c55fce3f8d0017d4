/*
 * One test of the feedback form in MainActivity's frag1. A three-character message is flagged and
 * not sent. A longer one reaches TrackerServer's email list with the sender's login. When the
 * server answers 500, the error toast shows and the message is put back in the field.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.TrackerServer;

public class FeedbackTest extends AppTestBase {

	@Test
	public void shortMessagesAreFlaggedAndOthersSentOrGivenBackOnFailure() throws Exception {
		signIn("otieno@mail.example", "matatu102");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View v = main.getSupportFragmentManager().findFragmentByTag("frag1").getView();
		EditText et = v.findViewById(R.id.etMessage);
		et.setText("ok!");
		v.findViewById(R.id.btnSend).performClick();
		// The error appears at once, and the empty email list shows nothing was sent.
		assertEquals("Message too short", et.getError().toString());
		assertTrue(TrackerServer.emails.isEmpty());

		et.setText("The drivers like the app");
		v.findViewById(R.id.btnSend).performClick();
		waitForToast("Feedback sent, thank you!");
		assertEquals("The drivers like the app", TrackerServer.emails.get(0).get("message"));
		// The sender recorded is the signed-in login.
		assertEquals("otieno@mail.example", TrackerServer.emails.get(0).get("from"));

		// Every later request now gets status 500 with an empty body.
		serve(500, "");
		et.setText("Please call me back");
		v.findViewById(R.id.btnSend).performClick();
		waitForToast("An error occurred - internet available?");
		// Waits until the field holds the message again, so a failed send doesn't lose the text.
		waitFor(() -> et.getText().toString().equals("Please call me back"));
	}
}
