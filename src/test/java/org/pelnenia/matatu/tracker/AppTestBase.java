package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackerServer;

/** Starts the stand-in server and offers the waits that the app's network calls need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected App app;

	@Before
	public void startServer() throws Exception {
		TrackerServer.start();
		app = App.getInstance();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.nanoTime() < deadline);
			Thread.sleep(10);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Signs in through the sign-in screen, as a person would. */
	protected void signIn(String login, String password) throws Exception {
		AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etLogin)).setText(login);
		((EditText) a.findViewById(R.id.etPassword)).setText(password);
		a.findViewById(R.id.btnSignIn).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		shadowOf(a).getNextStartedActivity();
	}
}
