/*
 * Lists the signed-in user's vehicles from the local database and lets the user open one. A tap
 * starts DashActivity with the row's key, and a long press shows a dialog with position and
 * velocity. refreshVehicles swaps in a new cursor and jumps straight to the dashboard when only
 * one vehicle is stored. fetchVehicles asks the server for the vehicle list and replaces the
 * stored vehicles with it. The cursor is closed when the view is destroyed.
 */
package org.pelnenia.matatu.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import org.pelnenia.matatu.tracker.adapters.VehicleAdapter;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.objects.Vehicle;
import org.pelnenia.matatu.tracker.responses.SensorListResponseJSON;

public class VehicleChoiceFragment extends Fragment implements View.OnClickListener {
	Activity activity;
	public App app;
	public ActionBar actionBar;
	Vehicle veh;
	private Button btnLoad;
	ListView vehicleLv;
	private VehicleAdapter adapter;
	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getInstance();
		activity = this.getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup cont, Bundle savedInstanceState) {

		View ret = inflater.inflate(R.layout.vehicle_choice, cont, false);
		btnLoad = (Button) ret.findViewById(R.id.btnLoad);
		btnLoad.setOnClickListener(this);

		vehicleLv = (ListView) ret.findViewById(R.id.vehicleLv);
		vehicleLv.setEmptyView(ret.findViewById(R.id.lv_empty));

		vehicleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The vehicle key comes from the row view's tag, which the adapter is expected to
				// set under R.id.tag_key.
				String key = (String) view.getTag(R.id.tag_key);

				Intent intent = new Intent(activity, DashActivity.class);
				intent.putExtra("VKEY", key);
				startActivity(intent);
			}
		});

		vehicleLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				String key = (String) view.getTag(R.id.tag_key);

				veh = Vehicle.GetByKey(activity, key);
				// A key with no stored vehicle makes the long press do nothing, but the event is
				// still consumed.
				if (veh == null) {
					return true;
				}
				showVehicleDetail(veh);
				return true;
			}
		});

		refreshVehicles();
		return ret;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLoad) {
			fetchVehicles(v);
		}
	}

	public void refreshVehicles() {
		if (app.user != null) {
			// The old cursor is closed before a new one is fetched, so only one is open at a time.
			if (cursor != null) cursor.close();
			cursor = app.user.fetchVehiclesCursor(activity);

			Log.d("TRACKER", "Got " + String.valueOf(cursor.getCount()) + " vehicles");

			//Load our list adapter with our Cursor
			adapter = new VehicleAdapter(activity, cursor,
				new String[]{}, new int[]{}, activity);
			vehicleLv.setAdapter(adapter);


			// With exactly one vehicle the list is skipped and the dashboard opens at once.
			if(cursor.getCount() == 1){
				cursor.moveToFirst();
				Vehicle v = new Vehicle(cursor);

				// one vehicle --> go directly to dash
				Intent intent = new Intent(activity, DashActivity.class);
				intent.putExtra("VKEY", v.key);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cursor != null) cursor.close();
	}

	public void fetchVehicles(View v) {
		if (app.user == null) return;
		// The user is captured now, so the reply is stored for this user even if app.user changes
		// before it arrives.
		final User user = app.user;

		app.rest.getVehicles(app, new RestClient.SimpleJSONCallback() {
			@Override
			public void onSuccess(Object res) {
				SensorListResponseJSON resp = (SensorListResponseJSON) res;
				// A failed reply or a missing sensor list leaves the stored vehicles untouched.
				if (!resp.success || resp.data.sensors == null) return;
				// the stored vehicles are replaced only once the new ones have arrived
				user.deleteMyVehicles(activity);

				for (int i = 0; i < resp.data.sensors.size(); i++) {
					Vehicle vehicle = resp.data.sensors.get(i).toVehicle();
					// Sensors that do not convert to a vehicle are skipped, not saved.
					if (vehicle == null) continue;

					vehicle.SaveToDB(app, app.dbHelper);
				}
			}
		});
	}

	public void showVehicleDetail(Vehicle v) {
		String msg = "Latitude: " + String.valueOf(v.lat) + "\nLongitude: " + String.valueOf(v.lon);
		msg += "\nVelocity: " + v.printVelocity();

		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle("Vehicle - " + v.registration)
			.setMessage(msg)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setCancelable(true)
			.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

		AlertDialog adlg = ab.create();
		adlg.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.vehicle_list, menu);
		// Search is hidden from non-admins and from sessions with no user.
		if(app.user == null || !app.user.is_admin()){
			MenuItem i_search = menu.findItem(R.id.i_search);
			if(i_search != null) i_search.setVisible(false);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int curr_id = item.getItemId();

		if(curr_id == R.id.i_refresh)
		{
			fetchVehicles(null);
			return true;
		}else if(curr_id == R.id.i_search) {
			// The admin check is repeated here, so the menu item does nothing for other users.
			if(app.user != null && app.user.is_admin()) startActivity(new Intent(getActivity(), VehicleSearchActivity.class));
			return true;
		}else {
			return super.onOptionsItemSelected(item);
		}

	}


}
