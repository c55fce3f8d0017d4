/*
 * Turns cursor rows of vehicles into list items. Each row is read into a Vehicle and shows its
 * registration, a bullet icon chosen by Vehicle.iconResource(), and the time since its last
 * update. Rows updated less than 24 hours before the adapter was constructed are named in yellow
 * and all others in white. Both newView and bindView fill the view through populate.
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
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.pelnenia.matatu.tracker.Constants;
import org.pelnenia.matatu.tracker.R;
import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.Vehicle;

public class VehicleAdapter extends SimpleCursorAdapter {
	public Activity activity;
	public AlertDialog dialog;
	/**
	 * Captured once at construction, so "recent" means recent relative to adapter creation. A
	 * long-lived adapter keeps highlighting rows by that old moment.
	 */
	private long now_ts;
	

	public VehicleAdapter(Context context, Cursor cursor, String[] from, int[] to, Activity act) {
		super(context, 0, cursor, from, to);
		activity = act;
		now_ts = Util.nowTimestampMs();

	}

	private void populate(Cursor _c, View view) {
		final Vehicle vehicle = new Vehicle(_c);


        ImageView bullet = (ImageView) view.findViewById(R.id.bullet);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView descriptor = (TextView) view.findViewById(R.id.descriptor);

		// Set the text value
		name.setText(vehicle.registration);
		String descriptor_text = "Last update: "+Util.timesince(vehicle.ts_updated);
		// The bullet is set on every bind, so a recycled row always shows the current vehicle's
		// icon.
		bullet.setImageResource(vehicle.iconResource());
		descriptor.setText(descriptor_text);

		// Taking HOUR_MS times 24L in long arithmetic gives one day in milliseconds. A vehicle
		// updated 23 hours before now_ts is yellow, and one updated 25 hours before is white.
		if((now_ts - vehicle.ts_updated) < Constants.HOUR_MS * 24L){
			name.setTextColor(Color.YELLOW);
		} else {
			name.setTextColor(Color.WHITE);
		}


		// The vehicle's key, not a numeric row id, is tagged under tag_key so that the holder of
		// the view can find the vehicle.
		view.setTag(R.id.tag_key, vehicle.key);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Cursor _c = getCursor();

		final LayoutInflater inflater = LayoutInflater.from(context);
		// parent and false give the layout its parameters without attaching it; the ListView
		// attaches the returned view itself.
		View returnView = inflater.inflate(R.layout.vehicle_li, parent, false);

		populate(_c, returnView);

		return returnView;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		populate(cursor, v);
	}
}
