/*
 * Holds the app's custom permission names as string constants, grouped under the nested permission
 * class.
 */
package org.pelnenia.matatu.tracker;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "org.pelnenia.matatu.tracker.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "org.pelnenia.matatu.tracker.permission.MAPS_RECEIVE";
  }
}
