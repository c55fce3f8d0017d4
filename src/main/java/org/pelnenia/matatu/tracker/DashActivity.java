/*
 * Shows one vehicle's dashboard. onCreate finds the vehicle from the launching intent, either as a
 * record stored on the device or as a bare server key name. It then attaches a map fragment and a
 * summary fragment, fills the alarm feed from the local database and asks the server for fresh
 * data. When refresh succeeds, its callback replaces veh with the server's copy and saves it and
 * its alarms. It then redraws the map, starts the summary's analysis fetch once and reloads the
 * feed, so the feed shows what was just stored. The fragments reach shared state through
 * getVehicle and getProgressBar.
 */
package org.pelnenia.matatu.tracker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.pelnenia.matatu.tracker.adapters.FeedAdapter;
import org.pelnenia.matatu.tracker.objects.Alarm;
import org.pelnenia.matatu.tracker.objects.Vehicle;
import org.pelnenia.matatu.tracker.responses.BaseJSONResponse;
import org.pelnenia.matatu.tracker.responses.SensorResponseJSON;

/**
 * One vehicle: its map and route history, its daily summary and its alarm feed.
 */
public class DashActivity extends AppCompatActivity {
	App app;
	/**
	 * Stays null when the screen was opened with only a key name, until the first successful
	 * refresh saves a vehicle.
	 */
	private Vehicle veh;
	/**
	 * Key name used for every server call and handed to the alarm detail screen as SKN.
	 */
	private String kn;
	private ProgressBar progressBar;
	private ListView lvFeed;
	private DashMapFragment mapFragment;
	private DashSummaryFragment summaryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dash);
		app = App.getInstance();
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		lvFeed = (ListView) findViewById(R.id.lvFeed);

		// VKEY is a vehicle stored here, VKN the key name of one on the server
		String key = getIntent().getStringExtra("VKEY");
		kn = getIntent().getStringExtra("VKN");
		// A stored vehicle's own key name overrides the VKN extra; if the key matches no stored
		// vehicle, VKN is kept.
		if (key != null) {
			veh = Vehicle.GetByKey(this, key);
			if (veh != null) kn = veh.kn;
		}
		// With no key name there is nothing to fetch, so the screen closes at once; the return
		// keeps the rest of onCreate from running without one.
		if (kn == null) {
			finish();
			return;
		}
		if (veh != null) setTitle(veh.registration);

		mapFragment = new DashMapFragment();
		summaryFragment = new DashSummaryFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.dash_map_frame, mapFragment)
			.replace(R.id.dash_summary_frame, summaryFragment).commit();

		lvFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(DashActivity.this, AlarmDetailActivity.class);
				intent.putExtra("SKN", kn);
				// The alarm key is read from the row view's tag_key tag, not from the list
				// position or row id.
				intent.putExtra("AID", (String) view.getTag(R.id.tag_key));
				startActivity(intent);
			}
		});
		// Stored alarms appear at once; refresh then updates them from the server when its answer
		// arrives.
		showFeed();
		refresh();
	}

	public Vehicle getVehicle() {
		return veh;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void showFeed() {
		// With only a key name there is no local vehicle to query yet, so the feed stays empty
		// until refresh saves one.
		if (veh == null) return;
		// Preferences are reloaded on each call so the five feed flags below reflect any change
		// made elsewhere.
		TPref.loadPreferences(app);
		Cursor c = veh.fetchAlarms(this, TPref.accel_feed, TPref.brake_feed, TPref.speed_feed,
				TPref.ign_feed, TPref.arr_feed).loadInBackground();
		lvFeed.setAdapter(new FeedAdapter(this, c, new String[]{}, new int[]{}, this));
	}

	public void refresh() {
		app.rest.getVehicle(kn, progressBar, new RestClient.SimpleJSONCallback() {
			@Override
			public void onSuccess(Object res) {
				final SensorResponseJSON resp = (SensorResponseJSON) res;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure only the not-found code shows the server's message; any other
						// failure leaves the screen as it was, silently.
						if (!resp.success) {
							if (resp.code == BaseJSONResponse.CODE_SENSOR_NOT_FOUND) {
								Toast.makeText(DashActivity.this, resp.message, Toast.LENGTH_LONG).show();
							}
							return;
						}
						SensorResponseJSON.Data.SensorWithData s = resp.data.sensor;
						// Saving the server copy before showFeed lets the feed query find the
						// vehicle even when the screen began with only a key name.
						veh = s.toVehicle();
						veh.SaveToDB(app, app.dbHelper);
						// The response may carry no alarm list; each alarm present is saved so
						// showFeed lists it.
						if (s.alarms != null) {
							for (Alarm a : s.alarms) a.SaveToDB(app, app.dbHelper);
						}
						setTitle(veh.registration);
						mapFragment.updateView(true);
						// got_data keeps later refreshes from fetching the analysis again once the
						// summary has it.
						if (!summaryFragment.got_data) summaryFragment.fetchAnalysis();
						showFeed();
					}
				});
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.i_call) {
			// Dials the driver phone stored on the signed-in user, not a number from the vehicle.
			app.attemptCall(this, app.user.driver_phone);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Only request code 3 with RESULT_OK passes its extras to the map fragment; cancelled or
		// other results are ignored.
		if (reqCode == 3 && resCode == RESULT_OK) {
			mapFragment.update_map_config(data);
		}
	}
}
