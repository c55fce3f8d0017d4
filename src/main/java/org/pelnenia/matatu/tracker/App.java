/*
 * Holds the process-wide state shared by the activities: a static instance set in onCreate, the
 * database helper, REST client, Gson, system managers and the logged-in user. initializeInstance
 * loads preferences and the user, then schedules the daily reminder broadcast when a user is
 * logged in and reminders are on. scheduleAlarm and disableAlarm switch the boot receiver on or
 * off together with that alarm. Other helpers answer connectivity questions, place logged driver
 * calls, decide whether a sync or the day's report is due, and map push notifications to the
 * user's preference flags.
 */
package org.pelnenia.matatu.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

import org.pelnenia.matatu.tracker.helper.DatabaseHelper;
import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.receivers.BootReceiver;
import org.pelnenia.matatu.tracker.receivers.ReminderReceiver;

public class App
extends MultiDexApplication
{

    /**
     * Set in onCreate before the rest of initialisation; getInstance returns null before that
     * point.
     */
    private static App sInstance;
	public ConnectivityManager cMgr;
    public TelephonyManager tMgr;
    private AlarmManager alarmMgr;
    public NetworkInfo netInfo;
    public Gson gson;
    public DatabaseHelper dbHelper;
    public RestClient rest;
    public User user;

    public static App getInstance(){
        return sInstance;
    }
	
	@Override
	public void onCreate() {
        // Crash reporting setup is guarded so a failure there is only printed and does not stop
        // startup.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("TRACKER", "Creating App.");

        // Assigned before initializeInstance runs because that method passes sInstance to
        // TPref.loadPreferences.
        sInstance = this;
        sInstance.initializeInstance();
		super.onCreate();
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context exists, before onCreate
        // runs.
        MultiDex.install(this);
    }

    protected void initializeInstance() {
        dbHelper = DatabaseHelper.getInstance(this);
        cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //  preferences
        TPref.loadPreferences(sInstance);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        //  gson
        gson = new Gson();
        //  get logged-in user
        user = loggedInUser(getApplicationContext());
        //  web client
        rest = new RestClient(this);
        // alarmMgr must be set before the scheduleAlarm call below, which cancels and sets the
        // reminder through it.
        alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        //  schedule reminders
        if ( user != null && TPref.nsv_reminder ) {
            scheduleAlarm(TPref.nsv_reminder_time);
        }
    }

    public boolean user_has_full_access() {
        boolean ret = false;
        // With no user there is no full access.
        if ( user != null ) {
            ret = user.has_full_access();
        }
        return ret;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = cMgr.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void attemptCall(final Activity activity, String phone) {
        // A null number, one shorter than ten characters, or a user without full access makes this
        // a silent no-op.
        if ( phone == null || phone.length() < 10 || !user_has_full_access() ) {
            return ;
        }
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(App.this, "You have not given this app permission to make calls", Toast.LENGTH_SHORT).show();
            // The call is abandoned after asking for CALL_PHONE with request code 1; the user has
            // to trigger it again once permission is granted.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CALL_PHONE},
                    1);
            return ;
        }
        //  create and save data record
        String id = SensorRecord.sensor_key_name(user, SensorRecord.TYPE_APP_USAGE);
        SensorRecord srec = new SensorRecord(id);
        srec.add_data("driver_call", "1");
        srec.SaveToDB(activity, dbHelper);
        rest.saveUnsyncedSensorRecord(this, activity, SensorRecord.TYPE_APP_USAGE);
        //  make call
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        activity.startActivity(callIntent);
    }

    public void scheduleAlarm(String time) {
        // Hour is read from index 0 and minute from index 1 of the parsed time.
        int[] ts = Util.parse_time_string(time);
        int h = ts[0];
        int m = ts[1];
        Intent intent = new Intent(this, ReminderReceiver.class);
        // disableAlarm builds the same ReminderReceiver intent with request code 0, so both
        // resolve to the same PendingIntent and cancelling there removes the alarm set here.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // Enable {@code BootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = this.getPackageManager();
        // Starts from now and replaces only hour and minute, so seconds carry over. If that moment
        // has already passed, the first trigger moves to tomorrow: at 20:30, a time of 18:00 first
        // fires tomorrow at 18:00, while 21:00 fires today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        boolean is_next_day = calendar.getTimeInMillis() < Util.nowTimestampMs();
        if ( is_next_day ) {
            calendar.add(Calendar.DATE, 1);
        }
        long mls = calendar.getTimeInMillis();
        Log.d("TRACKER", "Enabling alarm... " + String.valueOf(h) + ":" + String.valueOf(m));
        // Cancelling first drops any reminder set for an earlier time; the new one repeats about
        // once a day and wakes the device.
        alarmMgr.cancel(alarmIntent);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, mls, AlarmManager.INTERVAL_DAY, alarmIntent);
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void disableAlarm() {
        Intent intent = new Intent(this, ReminderReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        ComponentName receiver = new ComponentName(this, BootReceiver.class);
        PackageManager pm = this.getPackageManager();
        Log.d("TRACKER", "Disabling alarm...");
        // Mirrors scheduleAlarm in reverse: the boot receiver is disabled and the same
        // PendingIntent is cancelled.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        alarmMgr.cancel(alarmIntent);
    }

    public User loggedInUser(Context context) {
        User usr = null ;
        // Reloads preferences so that a UID written since startup is seen. The result is null when
        // no UID is stored or no user matches it.
        TPref.loadPreferences(this);
        String uid = TPref.logged_uid;
        Log.d("TRACKER", "U id: "+uid);
        if ( uid != null ) {
            usr = User.GetByID(context, uid);
            if ( usr != null ) {
                Log.d("TRACKER", usr.toString());
            }
        }
        return usr;
    }

    public void logout(){
        // Logging out also stops reminders and clears the stored UID, so the signed-in user is
        // dropped from both memory and preferences.
        disableAlarm();
        TPref.setStringPreference(this, "LOGGED_IN_UID", null);
        user = null ;
    }

    public boolean wifiAvailable(){
        // Reports only whether the Wi-Fi radio is enabled, not whether it is connected.
        WifiManager wifi = (WifiManager)this.getSystemService(this.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public boolean needsSync(){
        // True once more than 86400 has passed since TPref.last_sync_ts, measured in
        // Util.nowTimestamp's units; forgetLastSyncs stores 0 for that timestamp.
        long diff = Util.nowTimestamp() - TPref.last_sync_ts;
        return diff > 86400;
    }

    public boolean currentNSVSaved(Context context){
        // Compares the ISO report date of the latest NSV record with today's. No record gives
        // false, and a record made before the cutoff hour counts toward the previous report day.
        SensorRecord srec = SensorRecord.LatestNSV(this, context);
        boolean isMyRecord = false;
        String[] rdate = getReportDate();
        if ( srec != null ){
            String[] d = getReportDate(srec.ts);
            if ( d[1].equals(rdate[1])){
                isMyRecord = true;
            }
        }
        return isMyRecord ;
    }

    /**
     * Times before Constants.NSV_DAY_CUTOFF_HOUR belong to the previous day's report. For a cutoff
     * C, hour C-1 on the 10th gives "Yesterday - " plus the printed 9th and an ISO date for the
     * 9th, while hour C gives "Today" and the 10th. Index 0 is for display and index 1 for
     * comparisons such as currentNSVSaved.
     */
    public String[] getReportDate(long ts){
        String[] res = new String[2];
        Date xd = new Date(ts);
        Calendar cal = Calendar.getInstance();
        cal.setTime(xd);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        boolean before_cutoff = hr < Constants.NSV_DAY_CUTOFF_HOUR ;
        if ( before_cutoff ){
            cal.add(Calendar.DATE, -1);
        }
        long mls = cal.getTimeInMillis();
        String header = "Today";
        if ( before_cutoff ){
            header = "Yesterday";
        }
        String report_date_str = Util.print_date(mls);
        res[0] = header + " - " + report_date_str;
        res[1] = Util.print_iso_date(mls);
        return res;
    }

    public boolean subscribed_to_push(String id_sensor, String text) {
        boolean subscribed = false;
        // A null id or text means not subscribed. Sensor IDs are checked first, each mapped to one
        // preference flag, and the two IDs on the same branch share ign_push. Only when no ID
        // matches does text containing "Arriving" select arr_push.
        if ( id_sensor != null && text !=null ){
            if ( id_sensor.equals("5703128158568448") ){
                subscribed = TPref.accel_push ;
            }
            else if ( id_sensor.equals("5669283816275968") ){
                subscribed = TPref.brake_push ;
            }
            else if ( id_sensor.equals("5768755258851328") ){
                subscribed = TPref.speed_push ;
            }
            else if ( id_sensor.equals("4838055542259712") || id_sensor.equals("6469026423242752") ){
                subscribed = TPref.ign_push;
            }
            else if ( text.contains("Arriving")){
                subscribed = TPref.arr_push ;
            }
        }
        return subscribed ;
    }

    public String[] getReportDate(){
        return getReportDate(Util.nowTimestampMs());
    }

    public void forgetLastSyncs() {
        TPref.setIntPreference(this, "LAST_SYNC_TS", 0);
    }

    public boolean isNetUp(){
        boolean bool = false;
        // The result is cached in the public netInfo field. No active network returns false
        // quietly, while an active but unavailable one also shows a toast. Unlike
        // isNetworkAvailable, this tests isAvailable rather than isConnected.
        netInfo = cMgr.getActiveNetworkInfo();
        if ( netInfo == null ){
            return bool;
        }
        if ( netInfo.isAvailable() ){
            bool = true;
        }
        else{
            Toast.makeText(this, "No Internet!", Toast.LENGTH_LONG).show();
        }
        return bool;
    }
}
