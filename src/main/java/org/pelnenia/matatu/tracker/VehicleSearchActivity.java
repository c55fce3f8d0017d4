/*
 * Looks up a vehicle by registration on the server and opens its dashboard. search takes the typed
 * text, requires exactly seven characters, and opens DashActivity for the first result whose type
 * is "sensor" and whose label equals the text in upper case, passing the result id as "VKN".
 */
package org.pelnenia.matatu.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.pelnenia.matatu.tracker.responses.SearchResponseJSON;

public class VehicleSearchActivity extends AppCompatActivity {
	App app;
	EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_vehicle);

		etSearch = (EditText) findViewById(R.id.etSearch);
		app = App.getInstance();
	}

	public void search(View v) {
		final String query = etSearch.getText().toString();

		// Any length other than seven is refused before a request is sent.
		if (query == null || query.length() != 7) {
			Toast.makeText(this, "Malformed registration", Toast.LENGTH_SHORT).show();
			return;
		}

		app.rest.searchVehicle(query, new RestClient.SimpleJSONCallback() {
			@Override
			public void onSuccess(Object response) {
				SearchResponseJSON rs = (SearchResponseJSON) response;
				if (!rs.success) return;

				// An empty list gets an error toast, while a missing list ends silently.
				if (rs.data.results != null && rs.data.results.size() == 0) {
					app.rest.toastToActivity("Error: no results");
				} else {
					if (rs.data.results == null) return;

					for (int i = 0; i < rs.data.results.size(); i++) {
						SearchResponseJSON.Result r = rs.data.results.get(i);
						// The match is case-insensitive on the typed side: "abc123d" matches the
						// label "ABC123D". Results of other types are skipped.
						if (!r.label.equals(query.toUpperCase()) || !r.type.equals("sensor")) continue;

						Intent intent = new Intent(VehicleSearchActivity.this, DashActivity.class);
						intent.putExtra("VKN", r.id);
						startActivity(intent);
						break;
					}
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
