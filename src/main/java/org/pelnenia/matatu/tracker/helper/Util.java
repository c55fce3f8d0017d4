/*
 * Static helpers shared across the app. They read the clock, encode lists between bars for storage
 * and LIKE matching, clean text and map a bearing to a compass sector. They also format speeds,
 * durations, elapsed times and dates, parse date and time strings, and draw a route on a Google
 * map. Formatting uses Locale.US so digits and month names don't vary with device language; dates
 * print in the device time zone unless one is given.
 */
package org.pelnenia.matatu.tracker.helper;

import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.pelnenia.matatu.tracker.App;
import org.pelnenia.matatu.tracker.responses.RecordJSON;

public class Util {

	public static long nowTimestampMs() {
		return System.currentTimeMillis();
	}

	public static long nowTimestamp() {
		// Integer division truncates: 1999 ms gives 1 s.
		return nowTimestampMs() / 1000;
	}

	public static boolean isOnline() {
		return App.getInstance().isNetUp();
	}

	public static int abContent() {
		return android.R.id.content;
	}

	/**
	 * Joins the list between bars, e.g. "|a|b|", so that "%|a|%" matches each item.
	 */
	public static String barify(List<String> list) {
		// Null counts as an empty list and gives "||".
		if (list == null) list = new ArrayList<String>();
		return "|" + TextUtils.join("|", list) + "|";
	}

	public static List<String> alist_unbarify(String s) {
		// Two characters or fewer, such as "||" from an empty list, give an empty list. The -1
		// limit keeps trailing empty items: "|a||" gives ["a", ""].
		if (s == null || s.length() <= 2) return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(s.substring(1, s.length() - 1).split("\\|", -1)));
	}

	public static String strip_pipes(String s) {
		return s.replace("|", "");
	}

	public static String stripNonprintable(String s) {
		// \p{C} removes control, format, unassigned, private-use and surrogate characters,
		// newlines and tabs included.
		return s.replaceAll("\\p{C}", "");
	}

	/**
	 * 0 to 7 clockwise from north, -1 for no bearing.
	 */
	public static int bearing_segment(double bearing) {
		// NaN needs its own test because every comparison with NaN is false.
		if (bearing < 0 || Double.isNaN(bearing)) return -1;
		// Adding 22.5 centres each 45-degree sector on its direction: 350 gives floor(372.5/45) =
		// 8, wrapped by % 8 to 0 (north); 100 gives floor(122.5/45) = 2 (east).
		return (int) Math.floor(((bearing % 360) + 22.5) / 45) % 8;
	}

	public static String printVelocity(double velocity) {
		// %.0f rounds to whole km/h: 42.6 prints "43 km/h".
		return String.format(Locale.US, "%.0f km/h", velocity);
	}

	public static String duration(long ms) {
		// Only whole minutes count: 5,430,000 ms is 90 minutes, printed "1h 30m".
		long mins = ms / 60000;
		return String.valueOf(mins / 60) + "h " + String.valueOf(mins % 60) + "m";
	}

	public static String timesince(long ts) {
		// ts is in milliseconds. A future ts gives negative minutes and so "just now". Hours and
		// days are truncated: 150 minutes prints "2 h ago".
		long mins = (nowTimestampMs() - ts) / 60000;
		if (mins < 1) return "just now";
		if (mins < 60) return String.valueOf(mins) + " min ago";
		if (mins < 60 * 24) return String.valueOf(mins / 60) + " h ago";
		return String.valueOf(mins / 60 / 24) + " days ago";
	}

	public static String print_datetime(long ts, String tz, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
		// A null tz keeps the device's default time zone.
		if (tz != null) f.setTimeZone(TimeZone.getTimeZone(tz));
		return f.format(new Date(ts));
	}

	public static String print_datetime(long ts) {
		return print_datetime(ts, null, "d MMM yyyy HH:mm");
	}

	public static String print_date(long ts) {
		return print_datetime(ts, null, "EEE d MMM yyyy");
	}

	public static String print_iso_date(long ts) {
		return print_datetime(ts, null, "yyyy-MM-dd");
	}

	public static String print_time(long ts) {
		return print_datetime(ts, null, "HH:mm");
	}

	public static String todayISO() {
		return print_iso_date(nowTimestampMs());
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm"; -1 when it can't.
	 */
	public static long parse_date_time(String s) {
		try {
			// Parses in the device time zone; text after the minutes is ignored rather than
			// rejected.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(s).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * "22:00" gives {22, 0}.
	 */
	public static int[] parse_time_string(String s) {
		// A string with no colon throws ArrayIndexOutOfBoundsException, non-digits throw
		// NumberFormatException, and parts after the minutes are ignored.
		String[] hm = s.split(":");
		return new int[] { Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim()) };
	}

	/**
	 * Replaces the route on the map: a polyline through the records' locations and markers at
	 * its start and end.
	 */
	public static Polyline draw_route(GoogleMap map, PolylineOptions options, Polyline polyline,
			List<Marker> markers, List<RecordJSON> records, int color) {
		// Old line and markers go first, so a route with no located records leaves the map clear
		// and returns null for the caller to store.
		if (polyline != null) polyline.remove();
		for (Marker m : markers) m.remove();
		markers.clear();
		if (options == null) options = new PolylineOptions();
		List<LatLng> points = new ArrayList<LatLng>();
		for (RecordJSON r : records) {
			// Records without a position add no point.
			if (r.getLocation() != null) points.add(r.getLocation());
		}
		if (points.isEmpty()) return null;
		// Start and end markers go into the caller's list so the next call can remove them.
		markers.add(map.addMarker(new MarkerOptions().position(points.get(0)).title("Start")));
		markers.add(map.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).title("End")));
		// Points and colour are set on the options passed in, so a caller can preset width or
		// other styles.
		return map.addPolyline(options.addAll(points).color(color));
	}
}
