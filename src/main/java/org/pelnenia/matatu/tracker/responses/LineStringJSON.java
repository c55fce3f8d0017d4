/*
 * Line geometry as a type string plus an array of typed points.
 */
package org.pelnenia.matatu.tracker.responses;

public class LineStringJSON {
	public String type;
	public Point[] coordinates;

	LineStringJSON() {}

	public class Point {
		public String[] coordinates;
		public String type;
	}
}
