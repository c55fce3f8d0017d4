package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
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

	/** Whether the app has logged this message under its TRACKER tag. */
	protected static boolean logged(String message) {
		return ShadowLog.getLogsForTag("TRACKER").stream().anyMatch(l -> message.equals(l.msg));
	}

	/** Points the app at a server that answers every call with this status and body. */
	protected static void serve(int code, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.setProperty("tracker.server", "http://127.0.0.1:" + server.getAddress().getPort());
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
