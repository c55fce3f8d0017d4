/*
 * Plain data holder for one analysis: key, kn and creation time, plus a nested Columns block of
 * integer counts.
 */
package org.pelnenia.matatu.tracker.objects;

public class Analysis {	
	
	public String key;
	public String kn;
	public long ts_created; 
		
	public class Columns {
		public int n_accel;     
		public int n_braking;   
		public int n_speeding;    
		public int rating;        
		public int total_distance;
		public int work_secs;
	}
	
	public Columns columns;
}
