/*
 * Reads a date as "yyyy-MM-dd", a time as "HH:mm" and an index into HOUR_BACK_OPTIONS from the
 * intent, and shows them in pickers. On OK it returns the same three extras in the same formats
 * with RESULT_OK, so the caller reads back what it sent. Leaving with Back sets no result.
 */
package org.pelnenia.matatu.tracker.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Locale;

import org.pelnenia.matatu.tracker.Constants;
import org.pelnenia.matatu.tracker.R;

/**
 * Picks the end date and time of the route history and how many hours before it to show.
 */
public class MapConfigDialog extends AppCompatActivity {
	private DatePicker dpDate;
	private TimePicker tpTime;
	private Spinner spHours;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_config);
		dpDate = (DatePicker) findViewById(R.id.dpDate);
		tpTime = (TimePicker) findViewById(R.id.tpTime);
		spHours = (Spinner) findViewById(R.id.spHours);

		// ArrayAdapter needs objects, so the int options are boxed into an Integer array.
		Integer[] hours = new Integer[Constants.HOUR_BACK_OPTIONS.length];
		for (int i = 0; i < hours.length; i++) hours[i] = Constants.HOUR_BACK_OPTIONS[i];
		spHours.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, hours));

		Intent in = getIntent();
		// Both date and time extras are required; a missing one throws on split.
		String[] date = in.getStringExtra("date").split("-");
		String[] time = in.getStringExtra("time").split(":");
		// The string's month is 1-based and DatePicker's 0-based, hence the -1.
		dpDate.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
		tpTime.setIs24HourView(true);
		// setHour and setMinute need API level 23 or later.
		tpTime.setHour(Integer.parseInt(time[0]));
		tpTime.setMinute(Integer.parseInt(time[1]));
		// hours is a spinner position, not a count: position 2 means 3 hours.
		spHours.setSelection(in.getIntExtra("hours", 0));

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// getMonth is 0-based, so +1 restores the string's month; zero padding keeps the
				// format the caller parses.
				data.putExtra("date", String.format(Locale.US, "%04d-%02d-%02d", dpDate.getYear(), dpDate.getMonth() + 1, dpDate.getDayOfMonth()));
				data.putExtra("time", String.format(Locale.US, "%02d:%02d", tpTime.getHour(), tpTime.getMinute()));
				data.putExtra("hours", spHours.getSelectedItemPosition());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
