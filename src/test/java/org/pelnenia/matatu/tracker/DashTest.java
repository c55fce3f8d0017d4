/*
 * Robolectric tests of the vehicle dashboard. Each opens it as the vehicle list does and waits for
 * the server refresh to fill the feed with six alarms. The tests then check the map marker and
 * menu, drawing and playing back a route for a chosen history window, and the daily summary for
 * picked days. They also check the alarm feed with its detail screen, and the call option with its
 * permission check and usage report. The GoogleMap used here carries markers, polylines, mapType
 * and cameraTarget fields that the tests read directly.
 */
package org.pelnenia.matatu.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.TrackerServer;
import org.pelnenia.matatu.tracker.widgets.MapConfigDialog;

public class DashTest extends AppTestBase {
	/**
	 * Both are set by openDash; controller lets a test pause and resume the screen.
	 */
	private DashActivity dash;
	private ActivityController<DashActivity> controller;

	/** Opens the dashboard of KBA123A from the vehicle list and waits for the server's refresh. */
	private GoogleMap openDash() throws Exception {
		// Row order isn't fixed, so the first row's name picks the position: 0 if it names the
		// vehicle, else 1.
		ListView lv = VehicleTest.loadVehicles(this);
		int pos = "KBA123A".equals(((TextView) lv.getChildAt(0).findViewById(R.id.name)).getText().toString()) ? 0 : 1;
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		// The list's own click builds the intent, so the dashboard gets the same extras the app
		// passes.
		Intent intent = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		controller = Robolectric.buildActivity(DashActivity.class, intent).setup();
		dash = controller.get();
		// Six feed rows is the sign that the refresh has finished and the feed was reloaded.
		waitFor(() -> ((ListView) dash.findViewById(R.id.lvFeed)).getCount() == 6);
		DashMapFragment f = (DashMapFragment) dash.getSupportFragmentManager().findFragmentById(R.id.dash_map_frame);
		// The Google map fragment is nested in the map fragment's child manager.
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).map;
	}

	@Test
	public void mapShowsTheVehicleMarkerAndItsMenuChangesTheMap() throws Exception {
		GoogleMap map = openDash();
		waitFor(() -> !map.markers.isEmpty());
		Marker m = map.markers.get(0);
		assertEquals("KBA123A", m.getTitle());
		assertTrue(m.getSnippet().startsWith("Last update: "));
		assertEquals(-1.2610, m.getPosition().latitude, 1e-6);
		shadowOf(dash).clickMenuItem(R.id.i_hybrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
		// Clearing the target first shows the centre item itself moved the camera.
		map.cameraTarget = null;
		shadowOf(dash).clickMenuItem(R.id.i_center);
		assertEquals(36.8400, map.cameraTarget.longitude, 1e-6);
	}

	@Test
	public void historyWindowDrawsTheRouteAndPlaysItBack() throws Exception {
		GoogleMap map = openDash();
		// The distance leaves "0 km" once the summary's analysis has arrived.
		waitFor(() -> !((TextView) dash.findViewById(R.id.tvDistance)).getText().toString().equals("0 km"));
		JsonObject noFix = new JsonObject(); // a record sent without a position
		noFix.addProperty("kn", "mt_kba123a_nofix");
		// One hour old, so it falls inside the three-hour window chosen below and reaches
		// draw_route, which has to skip it.
		noFix.addProperty("ts", System.currentTimeMillis() - 3_600_000L);
		TrackerServer.records.get("mt_kba123a").add(noFix);
		dash.findViewById(R.id.btnEditConfig).performClick();
		// The dialog's start intent is built into MapConfigDialog, and its result is handed back
		// with receiveResult, completing the round trip by hand.
		Intent config = shadowOf(dash).getNextStartedActivityForResult().intent;
		MapConfigDialog dialog = Robolectric.buildActivity(MapConfigDialog.class, config).setup().get();
		((Spinner) dialog.findViewById(R.id.spHours)).setSelection(2); // 3 hours
		dialog.findViewById(R.id.btnOk).performClick();
		shadowOf(dash).receiveResult(config, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

		waitFor(() -> map.polylines.size() == 1);
		int points = map.polylines.get(0).getPoints().size();
		// A range is accepted rather than one count; the no-position record must add no point.
		assertTrue(String.valueOf(points), points >= 18 && points <= 19);
		assertTrue(((TextView) dash.findViewById(R.id.tvConfig)).getText().toString().startsWith("3 hours before "));

		SeekBar seek = dash.findViewById(R.id.seekBar);
		dash.findViewById(R.id.ibPlay).performClick();
		// With play on, 550 ms of looper time must move the seek bar at least five steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
		assertTrue(seek.getProgress() >= 5);
		assertTrue(((TextView) dash.findViewById(R.id.seekLabel)).getText().toString().contains("km/h"));
	}

	@Test
	public void summaryShowsThePickedDaysAnalysisAndNothingOldForADayWithoutOne() throws Exception {
		openDash();
		TextView dist = dash.findViewById(R.id.tvDistance);
		TextView date = dash.findViewById(R.id.tvDate);
		waitFor(() -> !dist.getText().toString().equals("0 km"));
		String today = date.getText().toString();

		// The wait needs the date text to change, the distance to be non-zero and the picked day
		// of month to appear.
		Calendar yesterday = pickDay(-1);
		waitFor(() -> !date.getText().toString().equals(today) && !dist.getText().toString().equals("0 km")
				&& date.getText().toString().contains(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH))));
		TextView hours = dash.findViewById(R.id.tvWorkingTime);
		TextView rating = dash.findViewById(R.id.tvSafetyRatingNum);
		assertNotEquals("--", hours.getText().toString());
		assertTrue(rating.getText().toString().endsWith("/5"));

		pickDay(-5); // before the vehicle's records: no analysis
		// The progress bar being gone marks the request as finished.
		waitFor(() -> dash.getProgressBar().getVisibility() == View.GONE);
		// Pausing and resuming checks that nothing from the earlier day comes back when the screen
		// returns.
		controller.pause().resume();
		assertEquals("--", hours.getText().toString());
		assertEquals("Rating not yet available - check back later", rating.getText().toString());
	}

	/**
	 * Opens the date dialog, sets today shifted by daysBack, confirms it and returns that day for
	 * the caller's checks; the idle lets the dialog show first.
	 */
	private Calendar pickDay(int daysBack) {
		dash.findViewById(R.id.btnChangeDate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysBack);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
		return day;
	}

	@Test
	public void feedListsTheAlarmsAndOneOpensItsDetail() throws Exception {
		openDash();
		ListView feed = dash.findViewById(R.id.lvFeed);
		shadowOf(feed).populateItems();
		assertEquals("Harsh acceleration", ((TextView) feed.getChildAt(0).findViewById(R.id.name)).getText().toString());
		feed.performItemClick(feed.getChildAt(0), 0, 0);
		Intent intent = shadowOf(dash).getNextStartedActivity();
		// SKN is the vehicle's key name and AID the alarm key read from the row's tag.
		assertEquals("mt_kba123a", intent.getStringExtra("SKN"));
		assertEquals("7001", intent.getStringExtra("AID"));

		AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
		// The detail is ready when its alarm has loaded and its route is drawn; the extra idle
		// lets the info window open.
		waitFor(() -> detail.alarm != null && detail.map.polylines.size() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alarm - Harsh acceleration", detail.getTitle().toString());
		assertEquals(2, detail.map.polylines.get(0).getPoints().size());
		// The last marker added is the alarm's own, with its info window shown.
		Marker red = detail.map.markers.get(detail.map.markers.size() - 1);
		assertEquals("Harsh acceleration", red.getTitle());
		assertTrue(red.infoWindowShown);
		shadowOf(detail).clickMenuItem(R.id.i_hybrid);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, detail.map.mapType);

		// An HTML body with status 200 makes the detail screen fail to parse; the test checks the
		// logged message and that no alarm is set.
		serve(200, "<html>Service unavailable</html>");
		AlarmDetailActivity again = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();
		waitFor(() -> logged("Invalid JSON returned"));
		assertNull(again.alarm);
	}

	@Test
	public void callOptionRecordsTheUsageAndCallsTheDriver() throws Exception {
		openDash();
		shadowOf(dash).clickMenuItem(R.id.i_call);
		// Without CALL_PHONE granted, the first tap only shows this toast and starts no call.
		assertEquals("You have not given this app permission to make calls", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(dash).clickMenuItem(R.id.i_call);
		Intent call = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled number is the signed-in user's driver phone.
		assertEquals("tel:254722000101", call.getDataString());
		// The call is also reported to the server as an inbox entry keyed 101_APP with driver_call
		// set to 1.
		waitFor(() -> TrackerServer.inbox.containsKey("101_APP"));
		assertEquals("1", TrackerServer.inbox.get("101_APP").get(0).getAsJsonObject().get("driver_call").getAsString());
	}
}
