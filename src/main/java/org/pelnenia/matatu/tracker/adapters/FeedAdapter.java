/*
 * Turns cursor rows of alarms into list items. Each row is read into an Alarm and shows its rule
 * name and the time since it started. The peak is added only when it is above 1.0. Both newView
 * and bindView go through populate, so a row is filled when it is created and again each time it
 * is rebound. now_ts is taken once in the constructor, so the 24-hour highlight is measured from
 * when the adapter was built, not from the moment of drawing.
 */
package org.pelnenia.matatu.tracker.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.pelnenia.matatu.tracker.Constants;
import org.pelnenia.matatu.tracker.R;
import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.Alarm;

public class FeedAdapter extends SimpleCursorAdapter {
	public Activity activity;
	public AlertDialog dialog;
	public long now_ts;


	public FeedAdapter(Context context, Cursor cursor, String[] from, int[] to, Activity act) {
		// Layout id 0 is passed because newView inflates alarm_li itself rather than relying on
		// SimpleCursorAdapter's layout.
		super(context, 0, cursor, from, to);
		activity = act;
		now_ts = Util.nowTimestampMs();

	}

	public void populate(Cursor _c, View view) {
		final Alarm alarm = new Alarm(_c);


		TextView name = (TextView) view.findViewById(R.id.name);
		TextView descriptor = (TextView) view.findViewById(R.id.descriptor);

		// Set the text value
		name.setText(alarm.rule_name);
		String descriptor_text = Util.timesince(alarm.ts_start);
		// With an apex of 2.36 the descriptor gains " | Peak: 2.4". An apex of exactly 1.0 adds
		// nothing.
		if(alarm.apex > 1.0) {
			descriptor_text += " | Peak: "+String.format("%.1f", alarm.apex);
		}
		descriptor.setText(descriptor_text);

		// An alarm that started less than 24 hours before now_ts is drawn yellow, and an older one
		// white. Both branches set a colour, so a recycled view never keeps a stale colour.
		if((now_ts - alarm.ts_start) < Constants.HOUR_MS * 24L){
			name.setTextColor(Color.YELLOW);
		} else {
			name.setTextColor(Color.WHITE);
		}


		// The alarm id is stored under tag_key, so code that holds the row view can find which
		// alarm it shows.
		view.setTag(R.id.tag_key, alarm.id);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// CursorAdapter has already moved its own cursor to this row's position before calling
		// newView, so getCursor() reads the same row as the cursor argument.
		Cursor _c = getCursor();

		final LayoutInflater inflater = LayoutInflater.from(context);
		View returnView = inflater.inflate(R.layout.alarm_li, parent, false);

		populate(_c, returnView);

		return returnView;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		populate(cursor, v);
	}
}
