/*
 * Supplies rows for a navigation drawer from a list of maps that each hold a "label" string and an
 * "icon" string. A fresh icon_li row is inflated only when no recycled view is passed in. The icon
 * string is parsed into a drawable resource id and applied only when it is positive.
 */
package org.pelnenia.matatu.tracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pelnenia.matatu.tracker.R;

public class DrawerAdapter extends SimpleAdapter {
	
	private LayoutInflater inflater;

	public DrawerAdapter(Context context, List<? extends Map<String, ?>> h,
			int resource, String[] from, int[] to) {
		super(context, h, resource, from, to);
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = this.inflater.inflate(R.layout.icon_li, null);
        
        // getItem returns the map at this position, and the cast needs that map to be a HashMap.
        // Any other Map type fails here with a ClassCastException.
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
        
        String label = (String)data.get("label");
        // The icon is stored as text, so a missing or non-numeric value throws
        // NumberFormatException. A value of "0" leaves the image untouched.
        int icon = Integer.parseInt((String) data.get("icon"));
        
        ((TextView) view.findViewById(R.id.tvLabel)).setText(label);
        
        if(icon > 0)
        	((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(icon);

        return view;
    }
}
