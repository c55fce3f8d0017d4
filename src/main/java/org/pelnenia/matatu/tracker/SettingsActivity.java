/*
 * Hosts the settings screen: the activity places a PrefsFragment built from R.xml.preferences and,
 * when the user leaves, sends the alert choices to the server. The fragment listens for preference
 * changes and sets the activity's any_changes and alarm_change flags. saveSettings reads those
 * flags to decide whether to save at all and whether to reschedule the reminder alarm. The
 * fragment also offers a change-password dialog that posts to "/api/user". A menu item deletes, in
 * small batches, locally stored records and alarms that do not belong to the signed-in user.
 */
package org.pelnenia.matatu.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Response;

import java.util.HashMap;

import org.pelnenia.matatu.tracker.contentprovider.MyProvider;
import org.pelnenia.matatu.tracker.gcm.RegistrationIntentService;
import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.responses.BaseJSONResponse;

public class SettingsActivity extends AppCompatActivity {
	PrefsFragment pf;
	App app;
	private AlarmManager alarmMgr;
	/**
	 * Set by the fragment only for the two reminder keys, so saveSettings reschedules or cancels
	 * the alarm only when the reminder itself changed.
	 */
	private boolean alarm_change;

	/**
	 * Dirty flag written by PrefsFragment.onSharedPreferenceChanged; while false, saveSettings
	 * does nothing.
	 */
	public boolean any_changes;


	public ActionBar actionBar;
	public AlertDialog dialog;

	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	  pf = new PrefsFragment();

	  // The fragment goes into the container id returned by Util.abContent(); the reference is
	  // kept in pf because saveSettings reads the checkbox states from it.
	  getFragmentManager().beginTransaction().replace(Util.abContent(), pf).commit();

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

	  app = App.getInstance();

		alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		any_changes = false;
		alarm_change = false;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void saveSettings(){
		// Skipping unchanged settings avoids a server call every time the screen is left.
		if(any_changes){
			SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(app);

			boolean accel_feed, accel_push, brake_feed, brake_push;
			boolean speed_feed, speed_push, ign_feed, ign_push;
			boolean arr_feed, arr_push, do_push;

			// If any of the ten lookups fails, for example a key missing from the screen so
			// findPreference gives null, the method returns without saving and any_changes stays
			// true.
			try{
				accel_feed = ((CheckBoxPreference)pf.findPreference("ACCEL_FEED")).isChecked();accel_push = ((CheckBoxPreference)pf.findPreference("ACCEL_PUSH")).isChecked();
				brake_feed = ((CheckBoxPreference)pf.findPreference("BRAKE_FEED")).isChecked();brake_push = ((CheckBoxPreference)pf.findPreference("BRAKE_PUSH")).isChecked();
				speed_feed = ((CheckBoxPreference)pf.findPreference("SPEED_FEED")).isChecked();speed_push = ((CheckBoxPreference)pf.findPreference("SPEED_PUSH")).isChecked();
				ign_feed = ((CheckBoxPreference)pf.findPreference("IGN_FEED")).isChecked();ign_push = ((CheckBoxPreference)pf.findPreference("IGN_PUSH")).isChecked();
				arr_feed = ((CheckBoxPreference)pf.findPreference("ARR_FEED")).isChecked();arr_push = ((CheckBoxPreference)pf.findPreference("ARR_PUSH")).isChecked();
			}catch(Exception ex) { return; }

			// Push registration is needed only when at least one push toggle is on.
			do_push = (accel_push || brake_push || speed_push || ign_push || arr_push);

		  // All ten feed and push flags are sent together, so the server always receives the full
		  // set, not just the ones that changed.
		  app.rest.saveSettings(app,this,
			  accel_feed, accel_push, brake_feed, brake_push,
			  speed_feed, speed_push, ign_feed, ign_push,
			  arr_feed, arr_push);

			if(do_push) {
				Log.d("TRACKER", "active push -- checking reg token");
				// Starting the registration service on every save with push enabled lets it check
				// the push token before notifications are needed.
				Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
				startService(intent);
			}

			/* Does not need to save on Server */
			boolean nsv_reminder = ((CheckBoxPreference)pf.findPreference("NSV_REMINDER")).isChecked();
			// The reminder time is read from shared preferences, not from the fragment, and falls
			// back to "22:00" when it has never been set.
			String nsv_time = shared_prefs.getString("NSV_REMINDER_TIME", "22:00");

			if(alarm_change) {
				Log.d("TRACKER", "Alarm changed...");
				if (nsv_reminder) {
					app.scheduleAlarm(nsv_time);
				} else {
					app.disableAlarm();
				}
			}

			// Cleared only after a complete save, so an early return above leaves the changes
			// pending for the next exit.
			any_changes = false;
		}
	}

	/**
	 * Each call removes at most 10 sensor records and 100 alarms, the oldest first by _id; further
	 * calls continue with the rest.
	 */
	public void delete_non_user_data()
  {
	  String activity_msg = "";

	  /* Delete Sensor records not belonging to user */
	  String[] user_kns = { app.user.id, SensorRecord.sensor_key_name(app.user, SensorRecord.TYPE_NSV), SensorRecord.sensor_key_name(app.user, SensorRecord.TYPE_APP_USAGE) };
    int nr = getContentResolver().delete(MyProvider.RECORD_CONTENT_URI, "`_id` IN (SELECT `_id` FROM SensorRecord WHERE `SensorKN` NOT IN (?, ?, ?) ORDER BY `_id` ASC LIMIT 10)", user_kns);
		if(nr > 0) activity_msg += " Deleted " + String.valueOf(nr) + " record(s)";
		/* Delete Alarms and warnings not belonging to user: those of vehicles outside the user's group (an admin has all) */
		String[] user_group = { (!app.user.is_admin() && app.user.group_ids.size() > 0) ? "%|" + app.user.group_ids.get(0) + "|%" : "%" };
		// An alarm is deleted when its SensorKey is not the _id of any vehicle whose GROUP_IDS
		// matches the pattern.
		nr = getContentResolver().delete(MyProvider.ALARM_CONTENT_URI, "`_id` IN (SELECT `_id` FROM Alarms WHERE `SensorKey` NOT IN (SELECT `_id` FROM Vehicles WHERE `GROUP_IDS` LIKE ?) ORDER BY `_id` ASC LIMIT 100)", user_group);
		if(nr > 0) activity_msg += " Deleted " + String.valueOf(nr) + " alarms(s)";

	  // When nothing was deleted the toast text is empty.
	  Toast.makeText(this, activity_msg, Toast.LENGTH_SHORT).show();
  }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by the back button saves, just as the home button does.
		saveSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home button saves before finishing, so the changes reach the server on this exit
		// path too.
		if (id == android.R.id.home) {
			this.saveSettings();
			finish();
			return true;
		} else if (id == R.id.i_delete_non_user_data) {
			this.delete_non_user_data();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		Activity activity;
		App app;
		private PreferenceManager pm;
		private AlertDialog change_pw_dialog;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			PreferenceScreen screen = getPreferenceScreen();
			SharedPreferences sp = screen.getSharedPreferences();

			// Registered here as well as in onResume, so changes are tracked from the moment the
			// screen is created.
			sp.registerOnSharedPreferenceChangeListener(this);


			app = App.getInstance();
			activity = this.getActivity();
			context = app;

			// The "NP" category is shown only to users with full access.
			if(!app.user.has_full_access()) {
				PreferenceCategory cat_np = (PreferenceCategory)findPreference("NP");
				if(cat_np != null) screen.removePreference(cat_np);
			}

			pm = getPreferenceManager();

			initSummary();

		  // The password preference is only a trigger; clicking it opens the dialog instead of
		  // storing a value.
		  Preference pw_change = findPreference("CHANGE_PW");
			pw_change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					show_pw_change_dialog();
					return true;
				}
			});
		}


		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// pref is null for keys that are not on this screen; updatePrefSummary then does
			// nothing.
			Preference pref = findPreference(key);
			SettingsActivity settingsActivity = (SettingsActivity)getActivity();
			// A change that arrives while the fragment is detached from its activity is not
			// recorded.
			if(settingsActivity != null){
				Log.d("TRACKER", "any_changes -> true");
				settingsActivity.any_changes = true;
				// Only these two keys affect the local reminder alarm; every other key only marks
				// the settings for upload.
				if(key.equals("NSV_REMINDER") || key.equals("NSV_REMINDER_TIME")) settingsActivity.alarm_change = true;
				updatePrefSummary(pref);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void initSummary(){
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			int count_parent = preferenceScreen.getPreferenceCount();

			for (int i = 0; i < count_parent; i++)
			{
				// Assumes every top-level entry is a PreferenceCategory and walks one level down,
				// so preferences nested deeper get no initial summary.
				PreferenceCategory cat = (PreferenceCategory)preferenceScreen.getPreference(i);
				int count_sub = cat.getPreferenceCount();

				for(int j = 0; j < count_sub; j++)
				{
					updatePrefSummary(cat.getPreference(j));
				}
			}
		}


		private void updatePrefSummary(Preference pref){
			// A list shows its chosen entry label as the summary, a text field shows its text, and
			// the PASSWORD field is masked; other preference types are left as they are.
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				pref.setSummary(listPref.getEntry());
			}
			if (pref instanceof EditTextPreference) {
				pref.setSummary(
					(pref.getKey().equals("PASSWORD"))
						? "*********"
						: ((EditTextPreference) pref).getText());
			}
		}

		public void show_pw_change_dialog()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Inflated without a parent because the dialog builder attaches the view itself.
			final View inf = activity.getLayoutInflater().inflate(R.layout.change_password, null);


			final EditText etCurrent = (EditText)(inf.findViewById(R.id.etPasswordCurrent));
			final EditText etNew = (EditText)(inf.findViewById(R.id.etPasswordNew));

			builder.setView(inf).setPositiveButton("Save Password", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
			});

			change_pw_dialog = builder.create();

			// Replace the positive button's handler so the dialog stays open on invalid input
			change_pw_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

					Button button = change_pw_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String current_pw = etCurrent.getText().toString();
								String new_pw = etNew.getText().toString();

								boolean valid = true;
								// Every check runs, so the user sees all failing fields at once
								// rather than one error per attempt.
								if(current_pw.length() == 0) {etCurrent.setError("Current password too short"); valid = false;}
								if(new_pw.length() == 0) {etNew.setError("New password too short"); valid = false;}
								// The current password is compared with the copy held in app.user,
								// not with the server.
								if(!current_pw.equals(app.user.password)){etCurrent.setError("Password doesn't match current"); valid = false;}

								if(valid) {
									do_change_password(current_pw, new_pw);
								}

							}
						});
					}
				});

			change_pw_dialog.show();
		}

		/**
		 * Only the user id and the new password are sent; the server decides whether the change is
		 * accepted.
		 */
		public void do_change_password(String current_password, final String new_password)
		{
			HashMap<String, String> params = new HashMap<>();
			params.put("id", app.user.id);
			params.put("password", new_password);

			// Both callbacks dismiss this loader before doing anything else.
			final ProgressDialog dialog = RestClient.open_loader(activity, "Changing password...", true);
			app.rest.userPost("/api/user", params, new RestClient.HttpCallback() {
				@Override
				public void onFailure(Response response, Throwable throwable) {
					if (dialog != null) {
						dialog.dismiss();
					}
					app.rest.toastToActivity("An error occurred");

				}

				@Override
				public void onSuccess(String response) {
					if (dialog != null) {
						dialog.dismiss();
					}

					// The password dialog closes on any reply the server sends, even one that then
					// fails to parse.
					if(change_pw_dialog != null) change_pw_dialog.dismiss();


					try {
						BaseJSONResponse resp = app.gson.fromJson(response, BaseJSONResponse.class);
						// A null result from Gson is treated as a parse error so that it reaches
						// the same error toast.
						if(resp == null) throw new JsonSyntaxException("Empty reply");

						if(resp.message != null) app.rest.toastToActivity(resp.message);

						// The local password is updated only after the reply parses, so the check
						// in the dialog then matches the new password.
						app.user.password = new_password;
						app.user.SaveToDB(activity, app.dbHelper);
					} catch (JsonSyntaxException e) {
						app.rest.toastToActivity("An error occurred");
					}

				}
			}, app.user);

		}




		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onResume() {
			super.onResume();
			PreferenceScreen screen = getPreferenceScreen();
			// Paired with onPause, so the listener is active only while the screen is visible.
			screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onPause() {
			super.onPause();
			PreferenceScreen screen = getPreferenceScreen();
			screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}


		/**
		 * The ten feed and push keys, the same strings saveSettings reads from the checkboxes.
		 */
		static final String[] INT_PREFS = new String[] {
				"ACCEL_FEED", "BRAKE_FEED",
				"SPEED_FEED", "IGN_FEED",
				"ARR_FEED",
				"ACCEL_PUSH", "BRAKE_PUSH",
				"SPEED_PUSH", "IGN_PUSH",
				"ARR_PUSH"
		};

		private Context context;

	}

}
