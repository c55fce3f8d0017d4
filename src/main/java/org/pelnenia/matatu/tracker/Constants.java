package org.pelnenia.matatu.tracker;

public class Constants {
	// true points RestClient at the staging server
	public static final boolean test_domain = false;

	// a daily report made before this hour is for the day before
	public static final int NSV_DAY_CUTOFF_HOUR = 12;

	// choices of the history window, in hours
	public static final int[] HOUR_BACK_OPTIONS = { 1, 2, 3, 6, 12, 24 };

	public static final long HOUR_MS = 3600000L;
}
