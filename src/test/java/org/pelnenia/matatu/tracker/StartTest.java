/*
 * Checks where the app starts: a fresh install goes to sign-in and MainActivity finishes, while a
 * saved user gets a drawer sized by their access, 5 entries for one user and 4 for the other, who
 * also starts on the feedback fragment.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void newInstallLandsOnSignIn() {
		// as on a device, an activity that finishes in onCreate is not started
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// Only create is run, because the activity finishes there and starts AuthenticateActivity
		// instead.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedUserGetsTheDrawerOfTheirAccess() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		ListView drawer = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.left_drawer);
		assertEquals(5, drawer.getAdapter().getCount());

		// This user signs in with a phone number rather than an email.
		signIn("254711000102", "matatu102");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer = main.findViewById(R.id.left_drawer);
		assertEquals(4, drawer.getAdapter().getCount());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("frag1") instanceof FeedbackFragment);
	}
}
