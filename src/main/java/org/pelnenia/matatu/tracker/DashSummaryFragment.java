/*
 * Shows one day's driving summary for the dashboard's vehicle: distance, working time,
 * acceleration, braking and speeding counts, and a safety rating. The day is kept in a Calendar
 * that the date picker changes, and setDate refetches only when the day really changes.
 * fetchAnalysis zeroes the daily fields and asks the REST client for the analysis keyed by vehicle
 * and ISO date. It then copies the result's columns and posts updateView to the main thread.
 * onResume refreshes the view and fetches again until got_data is set.
 */
package org.pelnenia.matatu.tracker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.Analysis;
import org.pelnenia.matatu.tracker.objects.Vehicle;
import org.pelnenia.matatu.tracker.responses.AnalysisResponseJSON;

/**
 * The analysis fragment for vehicles
 *
 */
public class DashSummaryFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
   /**
    * Assumes the host is a DashActivity; another host makes the cast in onCreate throw.
    */
   public DashActivity activity;
   App app;
   /**
    * The selected day starts as today; the date picker opens on it and the fetch key is built from
    * it.
    */
   private Calendar calendar;
   private Context cx;
   private TextView tvAccel;
   private TextView tvBraking;
   private TextView tvSpeeding;
   private TextView tvSafetyRatingNum;
   private TextView tvDistance;
   private TextView tvWorkingTime;
   private TextView tvDate;
   private Button btnChangeDate;
   private Button btnRefresh;
   private ImageView ivSafetyIcon;
   
   /**
    * Set only when an analysis arrives; onResume keeps refetching while it is false.
    */
   public boolean got_data = false;
   /**
    * Shows print_date of now at first, the ISO selection while a fetch runs, and then print_date
    * of the analysis creation time.
    */
   public String date = "";
   public double daily_distance = 0.0;
   public int daily_work_secs = 0;
   public int daily_braking = 0;
   public int daily_acceleration = 0;
   public int daily_speeding = 0;
   public int daily_safety_rating = 0;  // 1 - 5
   
   /**
    * Indexed directly by daily_safety_rating, so only ratings 0 to 5 are valid; 0 (no rating) and
    * 3 are both gray.
    */
   public final int [] COLORS = new int[] {
      Color.GRAY,
      Color.RED,
      Color.rgb(244, 179, 66),
      Color.GRAY,
      Color.rgb(203, 244, 66),
      Color.GREEN,
   };
   
   private Handler mainHandler;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      app = App.getInstance();
      activity = (DashActivity) getActivity();
      cx = activity.getApplicationContext();
      calendar = Calendar.getInstance();
      
      mainHandler = new Handler(Looper.getMainLooper());
      date = Util.print_date(Util.nowTimestampMs()); // default date
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View v = inflater.inflate(R.layout.dash_summary, parent, false);
      
      tvDate = (TextView) v.findViewById(R.id.tvDate);
      tvDistance = (TextView) v.findViewById(R.id.tvDistance);
      tvWorkingTime = (TextView) v.findViewById(R.id.tvWorkingTime);
      tvAccel = (TextView) v.findViewById(R.id.tvAcceleration);
      tvBraking = (TextView) v.findViewById(R.id.tvBraking);
      tvSpeeding = (TextView) v.findViewById(R.id.tvOverspeeding);
      tvSafetyRatingNum = (TextView) v.findViewById(R.id.tvSafetyRatingNum);
      ivSafetyIcon = (ImageView) v.findViewById(R.id.ivSafetyIcon);
      
      btnChangeDate = (Button) v.findViewById(R.id.btnChangeDate);
      btnChangeDate.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The picker opens on the calendar's current day; its month is the 0-based Calendar
            // month.
            DatePickerDialog d = DatePickerDialog.newInstance(
               DashSummaryFragment.this,
               calendar.get(Calendar.YEAR),
               calendar.get(Calendar.MONTH),
               calendar.get(Calendar.DAY_OF_MONTH)
            );
            d.show(getActivity().getFragmentManager(), "datePicker");
         }
      });
      
      btnRefresh = (Button) v.findViewById(R.id.btnRefresh);
      btnRefresh.setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            fetchAnalysis();
         }
      });
      
      updateView();
      return v;
   }
   
   public void updateView() {
      // At most one decimal, e.g. 12345 m gives "12.3 km" and 0 gives "0 km".
      DecimalFormat kformat = new DecimalFormat("#.#");
      String dist = kformat.format(daily_distance / 1000.0)+" km";
      // Seconds become milliseconds for Util.duration, e.g. 5400 becomes 5,400,000; zero work time
      // shows "--".
      String hours = daily_work_secs > 0 ? Util.duration(daily_work_secs * 1000) : "--";
      
      if (tvDate != null) {
         tvDate.setText(date);
      }
      if (tvDistance != null) {
         tvDistance.setText( dist );
      }
      if (tvWorkingTime != null) {
         tvWorkingTime.setText( hours );
      }
      
      if (tvAccel != null) {
         tvAccel.setText( String.valueOf(daily_acceleration) );
      }
      if (tvBraking != null) {
         tvBraking.setText( String.valueOf(daily_braking) );
      }
      if (tvSpeeding != null) {
         tvSpeeding.setText( String.valueOf(daily_speeding) );
      }
      print_safety_rating();
   }
   
   public void print_safety_rating() {
      if (tvSafetyRatingNum != null) {
         String rating = "Rating not yet available - check back later";
         // A rating of 0 keeps the placeholder text, drawn in the gray of COLORS[0].
         if (daily_safety_rating > 0) {
            rating = String.valueOf(daily_safety_rating) + "/5";
         }
         tvSafetyRatingNum.setText( rating );
         tvSafetyRatingNum.setTextColor( COLORS[daily_safety_rating] );
      }
      if (ivSafetyIcon != null) {
         // The image level follows the rating, so the drawable can change with 0 to 5.
         ivSafetyIcon.setImageLevel( daily_safety_rating );
      }
   }
   
   @Override
   public void onResume() {
      super.onResume();
      updateView();
      if (!got_data) {
         fetchAnalysis();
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
   
   public void fetchAnalysis() {
      
      // Nothing is cleared or fetched while the activity has no vehicle.
      Vehicle veh = activity.getVehicle();
      if (veh != null) {
         //clear out existing data
         daily_speeding = 0;
         daily_acceleration = 0;
         daily_braking = 0;
         daily_distance = 0;
         daily_work_secs = 0;
         daily_safety_rating = 0;
         date = Util.print_iso_date(calendar.getTimeInMillis());
         got_data = false;
         
         app.rest.getAnalysis(veh.kn+"_"+Util.print_iso_date(calendar.getTimeInMillis()), activity.getProgressBar(), new RestClient.SimpleJSONCallback() {
            @Override
            public void onSuccess(Object response) {
               AnalysisResponseJSON aJson = (AnalysisResponseJSON) response;
               final Analysis a = aJson.data.analysis;
               // Without an analysis, the counters stay zeroed, got_data stays false and no
               // refresh is posted; the next onResume fetches again.
               if (a != null) {
                  Analysis.Columns c = a.columns;
                  daily_speeding = c.n_speeding;
                  daily_acceleration = c.n_accel;
                  daily_braking = c.n_braking;
                  daily_distance = c.total_distance;
                  daily_work_secs = c.work_secs;
                  daily_safety_rating = c.rating;
                  got_data = true;
                  date = Util.print_date(a.ts_created);
                  
                  //need to post the result again to the main thread
                  Runnable r = new Runnable() {
                     @Override
                     public void run() {
                        updateView();
                     }
                  };
                  // The callback may run off the UI thread, so the view update is posted to the
                  // main looper.
                  mainHandler.post(r); 
               }
            }
         });
      }
   }
   
   @Override
   public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
      setDate(year, month, day);
   }
   
   /**
    * Takes the picker's 0-based month, the same convention as Calendar.MONTH, so the fields
    * compare directly.
    */
   public void setDate(int year, int month, int day) {
      boolean changed = false; // did date change?
      if (calendar.get(Calendar.YEAR) != year ||
          calendar.get(Calendar.MONTH) != month ||
          calendar.get(Calendar.DAY_OF_MONTH) != day) {
         changed = true;
      }
      Log.d("TRACKER", "Setting date to "+String.valueOf(year)+"-"+String.valueOf(month)+"-"+String.valueOf(day));
      
      if (changed) {
         // Only the date fields change; the time of day stays as it was.
         calendar.set(year, month, day);
         fetchAnalysis();
      } else {
         Log.d("TRACKER", "No date change");
      }
   }
   
}
