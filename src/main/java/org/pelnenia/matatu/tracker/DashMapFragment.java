/*
 * Shows a vehicle's current position and a replayable route history on a Google map inside the
 * dashboard activity. onActivityCreated attaches a child SupportMapFragment, onResume requests the
 * map asynchronously, and onMapReady stores it and places the vehicle marker through updateView.
 * fetch_location_data asks the REST client for records in a window ending at the selected date and
 * time. On the main thread it then reverses them, draws them with setRecords and zooms to their
 * bounds. The seekbar and a self-reposting Handler chain share animate_record_index, and
 * render_record moves the vehicle marker to the record at that index.
 */
package org.pelnenia.matatu.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.Vehicle;
import org.pelnenia.matatu.tracker.responses.HistoryResponseJSON;
import org.pelnenia.matatu.tracker.responses.RecordJSON;
import org.pelnenia.matatu.tracker.widgets.MapConfigDialog;

/**
 * The map fragment for vehicles
 *
 */
public class DashMapFragment extends Fragment implements OnMapReadyCallback {
   
   private SupportMapFragment map_fragment;
   /**
    * Stays null until onMapReady; every method that touches the map checks it first.
    */
   private GoogleMap mMap;
   private Polyline polyline;
   private PolylineOptions polylineOptions;
   /**
    * Route history as drawn; the seekbar position and animate_record_index both index into this
    * list.
    */
   private List<RecordJSON> records;
   /**
    * Filled by Util.draw_route; its size tells setRecords and zoomToBounds whether any point was
    * drawn.
    */
   private List<Marker> markers;
   
   public DashActivity activity;
   App app;
   
   private Marker vehMarker;
   private Vehicle veh;
   
   private TextView seekLabel;
   private SeekBar seekbar;
   private TextView tvConfig;
   private ImageButton ibPlay;
   private LinearLayout llSeek;
   private Button btnEditConfig;
   
   /**
    * Written by the seekbar listener and by animate, read by render_record; it runs from 0 up to
    * records.size(), because the seekbar max is records.size().
    */
   private int animate_record_index;
   private Handler mainHandler;
   /**
    * animate re-posts itself only while this is true, so stop_animation clearing it ends the chain
    * at the next step.
    */
   private boolean animating = false;
   
   private String dateSelected; // ISO date
   private String timeSelected;
   /**
    * An index into Constants.HOUR_BACK_OPTIONS, not a count of hours; 0 picks the first option.
    */
   private int hoursBackIndex;
   
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      //setup the map fragment
      FragmentManager fm = getChildFragmentManager();
      // After recreation the child manager can still hold the map fragment, so a new one is added
      // only when none is found.
      map_fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
      if (map_fragment == null) {
         map_fragment = SupportMapFragment.newInstance();
         fm.beginTransaction().replace(R.id.map, map_fragment).commit();
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      app = App.getInstance();
      // Assumes the host is a DashActivity; any other host makes this cast throw
      // ClassCastException.
      activity = (DashActivity) getActivity();
      
      polyline = null;
      markers = new ArrayList<Marker>();
      records = new ArrayList<RecordJSON>();
      setHasOptionsMenu(true);
      // Posting through the main looper lets network callbacks and animation steps touch views on
      // the UI thread.
      mainHandler = new Handler(Looper.getMainLooper());
      
      // By default the history window ends now.
      dateSelected = Util.todayISO();
      timeSelected = Util.print_time(Util.nowTimestampMs());
      hoursBackIndex = 0;
      
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View v = inflater.inflate(R.layout.dash_map, parent, false);
      
      seekbar = (SeekBar) v.findViewById(R.id.seekBar);
      seekLabel = (TextView) v.findViewById(R.id.seekLabel);
      tvConfig = (TextView) v.findViewById(R.id.tvConfig);
      ibPlay = (ImageButton) v.findViewById(R.id.ibPlay);
      ibPlay.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            toggle_animation();
         }
      });
      llSeek = (LinearLayout) v.findViewById(R.id.llSeek);
      btnEditConfig = (Button) v.findViewById(R.id.btnEditConfig);
      btnEditConfig.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            change_history_config();
         }
      });
      
      
      seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         
         @Override
         public void onStopTrackingTouch(SeekBar seekbar) {
            setRouteColor(Color.parseColor("#0055FF")); // return color to normal
         }
         
         @Override
         public void onStartTrackingTouch(SeekBar seekbar) {
            setRouteColor(Color.parseColor("#550055FF")); //make the route light blue
            seekLabel.setVisibility(View.VISIBLE);
            if (vehMarker != null) {
               vehMarker.setVisible(true);
            }
         }
         
         @Override
         public void onProgressChanged(SeekBar seekbar, int seekpos, boolean fromUser) {
            // User drags and animate's setProgress both arrive here, so the marker is moved
            // through this one path in both cases.
            animate_record_index = seekpos; 
            render_record(animate_record_index);
         }
      });
      
      // The map is usually not ready yet, so only the config label and seek row change here;
      // onMapReady repeats the call to place the marker.
      updateView(true);
      return v;
   }
   
   /**
    * An index past the list leaves the view unchanged; with 50 records the seekbar can reach 50,
    * where rec stays null.
    */
   public void render_record(int index) {
      RecordJSON rec = null;
      if (index < records.size()) {
         rec = records.get(index);
      }
      if (rec != null) {
         LatLng loc = rec.getLocation();
         if (loc != null && vehMarker != null) {
            vehMarker.setPosition( loc );
            vehMarker.setIcon( BitmapDescriptorFactory.fromResource(Vehicle.BearingIcon(rec.getBearing())));
         }
         // A moving record gets a green label, a stopped one (speed 0 or less) a red one.
         boolean pos = rec.getSpeed() > 0;
         seekLabel.setText( rec.readable() ); 
         seekLabel.setTextColor( pos ? Color.GREEN : Color.parseColor("#FF5555"));
      }
   }
   
   public void start_animation() {
      // end_of_animation holds only while stopped at or past the last record, so pressing play
      // after a finished run restarts from 0.
      if (end_of_animation()) { // reset
         animate_record_index = 0;
      }
      animating = true;
      ibPlay.setImageResource(R.drawable.ic_pause_dark);
      seekLabel.setVisibility(View.VISIBLE);
      if (vehMarker != null) {
         vehMarker.setVisible(true);
      }
      setRouteColor(Color.parseColor("#550055FF")); //make the route light blue
      mainHandler.removeCallbacksAndMessages(this); // a step still posted before a pause must not run a second chain
      animate();
   }
   
   public void stop_animation() {
      Log.d("TRACKER", "Done animating");
      ibPlay.setImageResource(R.drawable.ic_play); // set "play"
      seekLabel.setVisibility(View.GONE);
      setRouteColor(Color.parseColor("#0055FF")); // return route/stroke color to normal
      animating = false;
   }
   
   public void toggle_animation() {
      // start animating if stopped, otherwise stop
      if (!animating) {
         start_animation();
      } else {
         stop_animation();
      }
   }
   /**
    * With 10 records, index 9 or 10 counts as the end; with none, size()-1 is -1, so a stopped
    * animation is always at its end.
    */
   public boolean end_of_animation() {
      return !animating && animate_record_index >= records.size()-1;
   }
   /**
    * Each step advances the index and sets the seekbar, which renders through onProgressChanged.
    * With 10 records the index climbs to 10, where render_record draws nothing, and the next call
    * stops the animation.
    */
   public void animate() {
      // will continually animate as long as not end of route data and animating set active
      if (animate_record_index < records.size() && animating) {
         animate_record_index++;
         seekbar.setProgress(animate_record_index);
         // The step is tagged with this, so start_animation can remove a pending step by that
         // token; it runs 100 ms after the current uptime.
         mainHandler.postAtTime(new Runnable () {
            @Override
            public void run() {
               animate();
            }
         }, this, SystemClock.uptimeMillis() + 100);
      } else {
         stop_animation();
      }
   }
   
   public void fetch_location_data() {
      // fetch new records according to the time selected
      
      seekLabel.setVisibility(View.GONE);
      
      long now = Util.nowTimestampMs();
      // hoursBackIndex must be a valid index into HOUR_BACK_OPTIONS or this throws.
      int hoursBack = Constants.HOUR_BACK_OPTIONS[hoursBackIndex];
      Log.d("TRACKER", "Fetching... "+"date: "+dateSelected+" time: "+timeSelected + " hours back: "+hoursBack);
      
      long start = 0;
      long end = 0;
      if (dateSelected != null && timeSelected != null) {
               String tstamp = dateSelected+" "+timeSelected;
               end = Util.parse_date_time(tstamp);
      }
      // A missing date or time, or a timestamp that does not parse to a positive value, makes the
      // window end now.
      if (end <= 0)
         end = now;

      // For example, 3 hours gives 10,800,000 ms before end.
      start = end - hoursBack*Constants.HOUR_MS;
      // Windows up to 2 hours ask for resolution 1 and longer ones for 2; for example, 3 hours
      // gives 2.
      int resolution = hoursBack <= 2 ? 1 : 2;
      app.rest.getHistoricalData(veh.kn, resolution, start, end, activity.getProgressBar(), new RestClient.SimpleJSONCallback() {
         @Override
         public void onSuccess(Object response) {
            HistoryResponseJSON h = (HistoryResponseJSON) response;
            // On an unsuccessful response nothing changes, and the previous route stays on the
            // map.
            if (h.success) {
               final List<RecordJSON> records = h.data.records;
               //need to post the result again to the main thread
               Runnable r = new Runnable() {
                  @Override
                  public void run() {
                     // The reversal runs before drawing, so index 0 of the seekbar is the first
                     // record of the reversed list.
                     Collections.reverse(records);
                     setRecords(records, Color.parseColor("#0055FF"));
                     zoomToBounds(); // zoom the map to bounds of route
                     // Passing false skips the marker block, whose moveCamera would undo
                     // zoomToBounds; only the label and the seek row refresh.
                     updateView(false);
                  }
               };
               mainHandler.post(r); 
            }
         }
      });
      
   }
   
   public void setupMapIfNeeded() {
      // Requested only while the map is unknown; onMapReady sets mMap, which ends further
      // requests.
      if (mMap == null && map_fragment != null) {
         map_fragment.getMapAsync(this);
      }
   }
   
   @Override
   public void onMapReady(GoogleMap googleMap) {
      Log.d("TRACKER", "map ready");
      mMap = googleMap;
      
      //show map zoom controls
      mMap.getUiSettings().setZoomControlsEnabled(true);
      
      // Repeats the marker setup that onCreateView could not do while the map was still missing.
      updateView(true);
   }
   
   public void addVehicleMarker() {
      if (mMap != null && veh != null) {
         LatLng loc = veh.getLocation();
         if (loc != null) {
            // The 0.5 anchor centres the icon on the location; no marker is made when the vehicle
            // has no location, so vehMarker can stay null.
            vehMarker = mMap.addMarker(new MarkerOptions()
               .anchor(0.5f, 0.5f)
               .title(veh.registration)
               .position(loc)
               .icon(BitmapDescriptorFactory.fromResource(veh.iconResource()))
            );
         }
      }
   }
   
   public void zoomToBounds() {
      // Skipped when no record has a location (setRecords then leaves no markers), because
      // LatLngBounds.Builder.build() throws when nothing was included.
      if (mMap != null && markers.size() > 0) {
         LatLngBounds.Builder bounds_builder = new LatLngBounds.Builder();
         for (RecordJSON r: records) {
            if (r.getLocation() != null) bounds_builder.include(r.getLocation());
         }
         // The padding is in pixels around the route bounds.
         int padding = 10; // bounds padding
         CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds_builder.build(), padding);
         mMap.animateCamera(cameraUpdate);
      }
   }
   
   /**
    * Does nothing to the route while the map is null: records keep their old value and the new
    * list is dropped. When drawn, the given list itself is stored, not a copy.
    */
   public void setRecords(List<RecordJSON> recs, int color) {
      if (vehMarker != null) { //hide vehicle Marker when posting a new polyline
         vehMarker.setVisible(false);
      }
      if (mMap != null) {
         Log.d("TRACKER", "Setting "+String.valueOf(recs.size())+" records.");
         records = recs;
         
         //Add markers to the map to represent the route.
         polyline = Util.draw_route(mMap, polylineOptions, polyline, markers, records, color);
         
         //move the map camera to the last point on route
         if (markers.size() > 0) {
            mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( markers.get(markers.size()-1).getPosition()  , 15) );
         }
         // The max is size() rather than size()-1, so the last seekbar position is one past the
         // final record.
         seekbar.setMax(records.size());
         // Resetting the index makes the next play start from the first record.
         animate_record_index = 0;
      }
   }
   
   public void setRouteColor(int color) {
      if (polyline != null) {
         polyline.setColor(color);
      }
   }
   
   /**
    * Reads the vehicle from the activity on every call. update_marker false leaves the marker and
    * camera alone but still refreshes the config label and the seek row.
    */
   public void updateView(boolean update_marker) {
      veh = activity.getVehicle();
      if (veh != null && mMap != null) {
         
         //update the vehicle marker
         if (update_marker) {
            // The marker is created lazily once; addVehicleMarker can still leave it null, hence
            // the second check.
            if (vehMarker == null) {
               addVehicleMarker();
            }
            if (vehMarker != null) {
               int icon = veh.iconResource();
               vehMarker.setIcon(BitmapDescriptorFactory.fromResource(icon));
               vehMarker.setVisible(true);
            }
            LatLng loc = veh.getLocation();
            if (loc != null) {
               String time_since = "Last update: "+Util.timesince(veh.ts_updated);
               if (veh.velocity > 0) {
                  time_since += " | Velocity: "+veh.printVelocity();
               }
               //move the map camera to vehicle location
               mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( loc, 15) );
               if (vehMarker != null) {
                  vehMarker.setPosition(loc);
                  vehMarker.setSnippet(time_since);
               }
            }
         }
      }
      
      int hoursBack = Constants.HOUR_BACK_OPTIONS[hoursBackIndex];
      if (tvConfig != null) {
         tvConfig.setText(String.valueOf(hoursBack)+" hours before "+dateSelected+" "+timeSelected);
      }
      
      if (llSeek != null) {
         //hide or show the seekbar
         if (records.size() > 0) {
            llSeek.setVisibility(View.VISIBLE);
         } else {
            llSeek.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Because the host activity starts the dialog, its result goes to the activity's
    * onActivityResult with request code 3, not to this fragment.
    */
   public void change_history_config() {
      Intent i = new Intent(activity, MapConfigDialog.class);
      //attach the current values again, so they are available to the dialog
      i.putExtra("time", timeSelected);
      i.putExtra("date", dateSelected);
      i.putExtra("hours", hoursBackIndex);
      getActivity().startActivityForResult(i, 3);
   }
   
   // reset the history selection to now
   public void clearHistory() {
      long now = Util.nowTimestampMs();
      hoursBackIndex = 0;
      timeSelected = Util.print_time(now);
      dateSelected = Util.print_iso_date(now);
   }
   
   /**
    * A missing "hours" extra falls back to index 0, and a fetch starts at once with the new
    * window.
    */
   public void update_map_config(Intent data) {
      timeSelected = data.getStringExtra("time");
      dateSelected = data.getStringExtra("date");
      hoursBackIndex = data.getIntExtra("hours", 0);
      fetch_location_data();
   }
   
   public void mapNormal() {
      if (mMap != null) {
         mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      }
   }
   
   public void mapHybrid() {
      if (mMap != null) {
         mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      }
   }

   public void recenterMap() {
      veh = activity.getVehicle();
      if (mMap != null && veh != null) {
         LatLng loc = veh.getLocation();
         if (loc != null)
            mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( loc, 15) );
      }
   }
   
   //menu related:
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
      super.onCreateOptionsMenu(menu, menuInflater);
      menuInflater.inflate(R.menu.dash_map, menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // check action bar
      switch (item.getItemId()) {
         case R.id.i_center:
            recenterMap();
            return true;
         case R.id.i_normal:
            mapNormal();
            return true;
         case R.id.i_hybrid:
            mapHybrid();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }
   
   @Override
   public void onResume() {
      super.onResume();
      setupMapIfNeeded();
      if (seekbar != null) {
         // Keeps the seekbar range in step with the records held across a pause.
         seekbar.setMax(records.size());
      }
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
