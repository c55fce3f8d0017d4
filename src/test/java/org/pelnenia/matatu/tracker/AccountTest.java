/*
 * Robolectric tests of the sign-in screen against TrackerServer. They cover a local 07 phone login
 * turned into the international form with the user kept, field errors, a refused password and the
 * forgot-password dialog's three outcomes. They also cover the account picker's result, the about
 * dialog and logging out from the drawer. Network-backed checks wait on the main looper with
 * waitFor or waitForToast because answers arrive asynchronously.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

	/**
	 * Builds a fresh activity on each call, types both fields and taps sign in without waiting, so
	 * each caller chooses what to wait for.
	 */
	private AuthenticateActivity fill(String login, String password) {
		AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etLogin)).setText(login);
		((EditText) a.findViewById(R.id.etPassword)).setText(password);
		a.findViewById(R.id.btnSignIn).performClick();
		return a;
	}

	@Test
	public void signInTurnsA07PhoneIntoTheInternationalOneAndOpensMain() throws Exception {
		AuthenticateActivity a = fill("0711000101", "matatu101");
		// peek leaves the started intent queued so getNextStartedActivity below still finds it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("101", app.user.id);
		// The remembered account is the converted international number, not the typed one.
		assertEquals("254711000101", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_ACCOUNT", null));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("101", app.loggedInUser(app).id);
	}

	@Test
	public void signInFlagsShortLoginsAndShowsTheServersRefusal() throws Exception {
		AuthenticateActivity a = fill("abc", "");
		// Both errors are asserted without waiting, since they appear before any request is made.
		assertEquals("Login too short", ((EditText) a.findViewById(R.id.etLogin)).getError().toString());
		assertEquals("Please type your password", ((EditText) a.findViewById(R.id.etPassword)).getError().toString());

		// A second activity whose login passes the length check, so the server's refusal arrives
		// as a toast and no user is set.
		fill("wanjiru@mail.example", "wrong");
		waitForToast("Login or password is incorrect");
		assertNull(app.user);
	}

	@Test
	public void forgotPasswordFlagsAnEmptyFieldAndToastsTheServersMessageOrAnError() throws Exception {
		AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.i_forgot);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = d.findViewById(R.id.etEmailPhone);
		et.setText("");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The empty field's error is waited for rather than read at once.
		waitFor(() -> et.getError() != null);
		assertEquals("Invalid email/phone", et.getError().toString());

		// Reopens the dialog directly, passing null, so the same activity can try again.
		a.show_forgot_pasword_dialog(null);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etEmailPhone)).setText("0711000102");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server's reply names the converted international number.
		waitForToast("A new password has been sent to 254711000102");

		// An HTML body with status 200 makes the failure come from reading the answer, not from
		// the HTTP status.
		serve(200, "<html>Service unavailable</html>");
		a.show_forgot_pasword_dialog(null);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etEmailPhone)).setText("0711000102");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("An error occurred");
	}

	@Test
	public void accountPickerChecksPlayServicesAndItsResultFillsTheLogin() throws Exception {
		AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		a.findViewById(R.id.btnAccount).performClick();
		// no Play services in this host: their error dialog shows, as on such a device
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No account picker is started while Play services are unavailable.
		assertNull(shadowOf(a).getNextStartedActivity());

		// onActivityResult is protected, so reflection delivers an account result with request
		// code 1.
		Method result = AuthenticateActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(a, 1, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "wanjiru@mail.example"));
		assertEquals("wanjiru@mail.example", ((EditText) a.findViewById(R.id.etLogin)).getText().toString());
	}

	@Test
	public void aboutShowsTheAppsDescription() {
		AuthenticateActivity a = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.i_about);
		assertEquals(a.getString(R.string.about_detail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutClearsTheUserAndReturnsToSignIn() throws Exception {
		signIn("wanjiru@mail.example", "matatu101");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = main.findViewById(R.id.left_drawer);
		shadowOf(drawer).populateItems();
		// Index 4 of the drawer is the logout row; reordering the drawer changes which row this
		// taps.
		drawer.performItemClick(drawer.getChildAt(4), 4, 4);
		assertNull(app.user);
		assertNull(app.loggedInUser(app));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthenticateActivity.class.getName(), next.getComponent().getClassName());
		// The sign-in screen must be started with CLEAR_TOP set.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
