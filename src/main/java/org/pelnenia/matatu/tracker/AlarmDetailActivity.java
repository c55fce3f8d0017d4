/*
 * Shows one alarm on a map. onCreate reads the SKN and AID extras and requests the map. onMapReady
 * fetches the alarm and its records through app.rest, and setData draws the records and a red
 * marker at the alarm's first record. The REST callback may run off the UI thread, so the map work
 * is posted to mainHandler, which is bound to the main looper. The options menu switches between
 * normal and hybrid map types, and the home button closes the screen.
 */
package org.pelnenia.matatu.tracker;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.Alarm;
import org.pelnenia.matatu.tracker.responses.AlarmResponseJSON;
import org.pelnenia.matatu.tracker.responses.RecordJSON;

public class AlarmDetailActivity extends AppCompatActivity
implements OnMapReadyCallback  {

    public App app;

    public Alarm alarm;

    private Handler mainHandler;

    public GoogleMap map;
    
    public ActionBar actionBar;

    public String skn;

    public String aid;

    private Polyline polyline;

    /**
     * Marker list handed to Util.draw_route together with polyline and polylineOptions; it is
     * created in onCreate only after both extras are found.
     */
    private List<Marker> markers;

    private Marker alarmMarker;

    private PolylineOptions polylineOptions;

    public DashActivity dashActivity;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_detail_map);

        // Bound to the main looper so work from the REST callback in onMapReady can be moved onto
        // the UI thread before it touches the map or title.
        mainHandler = new Handler( Looper.getMainLooper() );

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        polyline = null;
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, which is also where the records are
        // requested, so nothing is drawn before the map exists.
        mapFragment.getMapAsync(this);

        //  get extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            skn = extras.getString("SKN");
            aid = extras.getString("AID");
        }
        // Both keys are needed to fetch the alarm; without either the activity closes before app
        // and markers are assigned.
        if ( skn == null || aid == null ) {
            finish();
            return;
        }
        app = App.getInstance();
        markers = new ArrayList<Marker>();
    }

    @Override
    public void onMapReady(GoogleMap googlemap) {
        map = googlemap;
        if ( canAccessMyLocation() ) {
            map.setMyLocationEnabled(true);
        }
        app.rest.getAlarmRecords(app, skn, aid, new RestClient.SimpleJSONCallback() {
            @Override
            public void onSuccess(final Object o) {
                // alarm is assigned on the callback's thread. The posted runnable reads it and
                // does nothing when the response carried no alarm, leaving the title and map
                // untouched.
                AlarmResponseJSON data = (AlarmResponseJSON) o ;
                alarm = data.data.alarm;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if ( alarm != null ) {
                            setTitle("Alarm - " + alarm.rule_name);
                            setData(data.data.records);
                        }
                    }
                } ;
                mainHandler.post(r);
            }
        });
    }

    private boolean canAccessMyLocation() {
        return (hasPermission("android.permission.ACCESS_FINE_LOCATION"));
    }

    private boolean hasPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    public void setData(final List<RecordJSON> records) {
        //  draw map polylines
        Util.draw_route(map, polylineOptions, polyline, markers, records,
                Color.BLUE);
        //  alarm marker
        if ( alarm != null ) {
            String first_record_kn = alarm.first_record_kn;
            LatLng loc = null;
            if ( first_record_kn != null ) {
                // Linear scan: the first record whose kn equals the alarm's first_record_kn gets
                // the marker, and the break stops further markers for duplicate keys. With no
                // match, loc stays null and the camera is not moved.
                for ( RecordJSON j : records ) {
                    if ( j.kn.equals(first_record_kn) ) {
                        alarmMarker = map.addMarker(new MarkerOptions()
                                .position(j.getLocation())
                                .anchor(0.5f, 0.5f)
                                .title(alarm.rule_name)
                                .snippet(Util.print_datetime(alarm.ts_start))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                        // Opening the info window shows the rule name and start time without the
                        // user tapping the marker.
                        alarmMarker.showInfoWindow();
                        loc = j.getLocation();
                        break;
                    }
                }
            }
            if ( loc != null ) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
            }
        }
    }
    
    /**
     * Both map type setters do nothing until onMapReady has stored map.
     */
    public void mapNormal() {
        if ( map != null ) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public void mapHybrid() {
        if ( map != null ) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses
        switch (item.getItemId()) {
            case R.id.i_normal:
                mapNormal();
                return true ;
            case R.id.i_hybrid:
                mapHybrid();
                return true ;
            // The up arrow enabled in onCreate only finishes this activity.
            case android.R.id.home:
                finish();
                return true ;
            default:
                return super.onOptionsItemSelected(item);
        }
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
