/*
 * Serves the app's SQLite tables through content URIs for vehicles, users, alarms and sensor
 * records. A static UriMatcher maps each URI to a code, and each operation switches on that code
 * to pick a table. Each method accepts only some of the codes and throws IllegalArgumentException
 * for the rest. Writes notify observers of the URI they were given. Queries register their cursor
 * on the queried URI, so observers of that URI learn of later writes to it. All database work goes
 * through the shared DatabaseHelper's mdb handle, obtained in onCreate.
 */
package org.pelnenia.matatu.tracker.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import org.pelnenia.matatu.tracker.helper.DatabaseHelper;

public class MyProvider extends ContentProvider {
  private static final String AUTHORITY = "org.pelnenia.matatu.tracker.contentprovider.MyProvider";

  public static final Uri VEHICLE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/vehicles");
  public static final int VEHICLES_CODE = 100;
  public static final int VEHICLE_ID_CODE = 110;

  public static final Uri USER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");
  public static final int USERS_CODE = 200;
  public static final int USER_ID_CODE = 210;

  public static final Uri ALARM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
  public static final int ALARMS_CODE = 300;
  public static final int ALARM_ID_CODE = 310;

  public static final Uri RECORD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/records");
  public static final int RECORDS_CODE = 400;
  public static final int RECORDS_ID_CODE = 410;

  /**
   * NO_MATCH is returned for any URI that no pattern fits, and that value falls to the default
   * branch of each switch.
   */
  private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    sURIMatcher.addURI(AUTHORITY, "vehicles/", VEHICLES_CODE);
    // "*" matches any single path segment, so vehicle, alarm and record ids may be text keys.
    // "users/#" matches digits only.
    sURIMatcher.addURI(AUTHORITY, "vehicles/*", VEHICLE_ID_CODE);
    sURIMatcher.addURI(AUTHORITY, "users/", USERS_CODE);
    sURIMatcher.addURI(AUTHORITY, "users/#", USER_ID_CODE);
    sURIMatcher.addURI(AUTHORITY, "alarms/", ALARMS_CODE);
    sURIMatcher.addURI(AUTHORITY, "alarms/*", ALARM_ID_CODE);
    sURIMatcher.addURI(AUTHORITY, "records/", RECORDS_CODE);
    sURIMatcher.addURI(AUTHORITY, "records/*", RECORDS_ID_CODE);
  }

  /**
   * Set in onCreate, which the platform calls before any query or write, so the CRUD methods can
   * assume it is non-null.
   */
  DatabaseHelper dbHelper;


  @Override
  public boolean onCreate() {
    // Create Database Helper
    dbHelper = DatabaseHelper.getInstance(getContext());
    return true;
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int rows;
    // Only whole-collection URIs are accepted, so deleting a single item means passing a where
    // clause on the collection URI. An id URI throws.
    switch (sURIMatcher.match(uri)) {
      case VEHICLES_CODE:
        rows = dbHelper.mdb.delete("Vehicles", where, whereArgs);
        break;
      case ALARMS_CODE:
        rows = dbHelper.mdb.delete("Alarms", where, whereArgs);
        break;
      case RECORDS_CODE:
        rows = dbHelper.mdb.delete("SensorRecord", where, whereArgs);
      break;
      default:
        throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
    }
    // Observers are notified even when no rows were deleted.
    getContext().getContentResolver().notifyChange(uri, null);
    return rows;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id;
    switch (sURIMatcher.match(uri)) {
      case VEHICLES_CODE:
        Log.d("TRACKER", "Inserting vehicle: " + values.toString());
        // "_id" is the null-column hack, so an empty ContentValues still inserts a row instead of
        // failing.
        id = dbHelper.mdb.insert("Vehicles", "_id", values);
        break;
      case ALARMS_CODE:
        Log.d("TRACKER", "Inserting alarm: " + values.toString());
        id = dbHelper.mdb.insert("Alarms", "_id", values);
        break;
      default:
        throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
    }

    getContext().getContentResolver().notifyChange(uri, null);
    // id is the new row id, or -1 if the insert failed. The URI is built on the table's own URI.
    return Uri.parse(uri + "/" + id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // This default is always replaced by one of the cases below, or the default branch throws
    // first.
    queryBuilder.setTables("Vehicles");

    int uriType = sURIMatcher.match(uri);
    switch (uriType) {
      case VEHICLES_CODE:
        queryBuilder.setTables("Vehicles");
        break;
      case VEHICLE_ID_CODE:
        queryBuilder.setTables("Vehicles");
        queryBuilder.appendWhere("_id=");
        // The id segment is quoted and escaped, so a text key such as abc becomes _id='abc'.
        queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
        break;
      case USERS_CODE:
        queryBuilder.setTables("Users");
        break;
      case USER_ID_CODE:
        queryBuilder.setTables("Users");
        // The segment is appended without quoting; the "#" pattern guarantees it holds only
        // digits.
        queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
        break;
      case ALARMS_CODE:
        queryBuilder.setTables("Alarms");
        break;
      case RECORDS_CODE:
        queryBuilder.setTables("SensorRecord");
        break;
      case RECORDS_ID_CODE:
        queryBuilder.setTables("SensorRecord");
        queryBuilder.appendWhere("_id=");
        queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
        break;
      default:
        //Not found
        throw new IllegalArgumentException("Unknown URI: " + uri.toString());
    }
    // The caller's where clause is ANDed with any id condition added above. No GROUP BY or HAVING
    // is used.
    Cursor cursor = queryBuilder.query(dbHelper.mdb, projection, where, whereArgs, null, null, sortOrder);

    // Make sure that potential listeners are getting notified
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    long id;
    switch (sURIMatcher.match(uri)) {
      case VEHICLES_CODE:
        // Update is carried out as an insert with CONFLICT_REPLACE. A row whose key clashes with
        // the values is replaced whole, a new row is added otherwise, and where and whereArgs are
        // ignored.
        id = dbHelper.mdb.insertWithOnConflict("Vehicles", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
        break;
      case VEHICLE_ID_CODE:
        id = dbHelper.mdb.insertWithOnConflict("Vehicles", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
        break;
      case ALARMS_CODE:
        id = dbHelper.mdb.insertWithOnConflict("Alarms", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
      break;
      case USERS_CODE:
        id = dbHelper.mdb.insertWithOnConflict("Users", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
        break;
      case RECORDS_CODE:
        id = dbHelper.mdb.insertWithOnConflict("SensorRecord", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
        break;
      case RECORDS_ID_CODE:
        id = dbHelper.mdb.insertWithOnConflict("SensorRecord", "_id", values,
            SQLiteDatabase.CONFLICT_REPLACE);
        break;
      default:
        throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    // A single insert-or-replace touches at most one row, so the count is 1 on success and 0 when
    // SQLite returned -1.
    return (id == -1L? 0 : 1);
  }

  @Override
  public String getType(Uri arg0) {
    // No MIME type is declared for any URI.
    return null;
  }
}
