/*
 * Covers the main screen's vehicle list and the admin search: loading the group's vehicles from
 * the stub server, opening a dashboard by click or on its own when there is one vehicle, the
 * long-press dialog, keeping the list on a bad reply or after sign-out, and searching by
 * registration. loadVehicles is shared with SettingsTest and returns a list whose rows already
 * exist as child views.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VehicleTest extends AppTestBase {

	/** Signs in the full-access owner and loads the vehicle list from the server. */
	static ListView loadVehicles(AppTestBase t) throws Exception {
		t.signIn("wanjiru@mail.example", "matatu101");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnLoad).performClick();
		ListView lv = main.findViewById(R.id.vehicleLv);
		// The adapter only fills once the reply is stored, so this waits for both vehicles;
		// populateItems then lays out the rows so getChildAt returns them.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		shadowOf(lv).populateItems();
		return lv;
	}

	@Test
	public void loadShowsTheGroupsVehiclesAndAClickOpensTheDashboard() throws Exception {
		ListView lv = loadVehicles(this);
		// The row's tag holds its vehicle key, which must equal the VKEY extra handed to the
		// dashboard.
		String key = (String) lv.getChildAt(0).getTag(R.id.tag_key);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent dash = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		assertEquals(DashActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals(key, dash.getStringExtra("VKEY"));
	}

	@Test
	public void anInvalidReplyOrASignedOutUserLeavesTheListAsItIs() throws Exception {
		ListView lv = loadVehicles(this);
		MainActivity main = (MainActivity) lv.getContext();
		// A 200 reply with an HTML body must be logged as invalid JSON and leave the two loaded
		// rows as they are.
		serve(200, "<html>Service unavailable</html>");
		shadowOf(main).clickMenuItem(R.id.i_refresh);
		waitFor(() -> logged("Invalid JSON returned"));
		assertEquals(2, lv.getAdapter().getCount());

		// After logout, pressing load and redrawing the menu must not clear the list either;
		// idling the main looper runs any posted work before the check.
		app.logout();
		main.findViewById(R.id.btnLoad).performClick();
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void longPressShowsTheVehicle() throws Exception {
		ListView lv = loadVehicles(this);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
		// Either vehicle may be in the first row, so both registrations are accepted.
		assertTrue(title, title.equals("Vehicle - KBA123A") || title.equals("Vehicle - KCD456B"));
	}

	@Test
	public void exactlyOneVehicleOpensItsDashboardAtOnce() throws Exception {
		ListView lv = loadVehicles(this);
		// Moving the user's first group to 302 and saving that group's vehicles leaves one match,
		// so a fresh MainActivity opens its dashboard straight away; the callback saves each
		// sensor itself because getVehicles is called directly here.
		app.user.group_ids.set(0, "302");
		app.rest.getVehicles(app, res -> {
			for (org.pelnenia.matatu.tracker.objects.Sensor s : ((org.pelnenia.matatu.tracker.responses.SensorListResponseJSON) res).data.sensors) {
				s.toVehicle().SaveToDB(app, app.dbHelper);
			}
		});
		waitFor(() -> app.user.fetchVehiclesCursor(app).getCount() == 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent dash = shadowOf(main).getNextStartedActivity();
		assertEquals(DashActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals("5630000000000003", dash.getStringExtra("VKEY"));
	}

	@Test
	public void adminSearchChecksTheRegistrationAndOpensTheMatch() throws Exception {
		signIn("admin@mail.example", "admin103");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.i_search);
		Intent next = shadowOf(main).getNextStartedActivity();
		VehicleSearchActivity search = Robolectric.buildActivity(VehicleSearchActivity.class, next).setup().get();
		EditText et = search.findViewById(R.id.etSearch);

		// Five characters are refused as malformed, and the toast is there at once with no wait.
		et.setText("KBA12");
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("Malformed registration", ShadowToast.getTextOfLatestToast());

		et.setText("KZZ999Z");
		search.findViewById(R.id.btnSearch).performClick();
		// A well-formed but unknown registration gives an error toast and starts nothing.
		waitForToast("Error: no results");
		assertNull(shadowOf(search).getNextStartedActivity());

		// Lower case input still matches KCD456B; the dashboard gets VKN mt_kcd456b and, once its
		// vehicle is loaded, takes the registration as its title.
		et.setText("kcd456b");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		Intent dash = shadowOf(search).getNextStartedActivity();
		assertEquals("mt_kcd456b", dash.getStringExtra("VKN"));
		DashActivity d = Robolectric.buildActivity(DashActivity.class, dash).setup().get();
		waitFor(() -> d.getVehicle() != null);
		assertEquals("KCD456B", d.getTitle().toString());
	}
}
