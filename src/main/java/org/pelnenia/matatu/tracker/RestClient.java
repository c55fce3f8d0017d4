/*
 * Sends the app's HTTP requests to the tracker server and turns replies into parsed objects for
 * callers. Most request methods fill a parameter map and pass it through userGet or userPost,
 * which add the user's id and auth values. From there it goes through apiGet or apiPost, which
 * build the URL or form body, and finally through call, which runs the request asynchronously with
 * OkHttp. Replies arrive on an OkHttp worker thread, so they are parsed there with the shared Gson
 * instance, and any UI change is posted through the Handler made in the constructor. The request
 * methods ignore failures or only hide a progress bar.
 */
package org.pelnenia.matatu.tracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.pelnenia.matatu.tracker.helper.Util;
import org.pelnenia.matatu.tracker.objects.SensorRecord;
import org.pelnenia.matatu.tracker.objects.User;
import org.pelnenia.matatu.tracker.responses.AlarmResponseJSON;
import org.pelnenia.matatu.tracker.responses.AnalysisResponseJSON;
import org.pelnenia.matatu.tracker.responses.BaseJSONResponse;
import org.pelnenia.matatu.tracker.responses.HistoryResponseJSON;
import org.pelnenia.matatu.tracker.responses.SearchResponseJSON;
import org.pelnenia.matatu.tracker.responses.SensorListResponseJSON;
import org.pelnenia.matatu.tracker.responses.SensorResponseJSON;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestClient {

	/**
	 * Content type for the JSON array body built in saveUnsyncedSensorRecord; every other body
	 * here is form-encoded.
	 */
	private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	
	/**
	 * Shared by every request; connect and read each time out after 30 seconds, as set in the
	 * constructor.
	 */
	private OkHttpClient client;
	private Gson gson;
	/**
	 * Bound to the looper of the thread that runs the constructor; the toast and progress helpers
	 * post to it so their UI work leaves OkHttp's worker thread.
	 */
	private Handler handler;
	private App app;
	
	/**
	 * Receives the outcome of call on an OkHttp worker thread. onFailure gets a null response for
	 * network errors and the response for HTTP errors, redirects or unreadable bodies; the
	 * throwable is null in every call made here.
	 */
	public static interface HttpCallback {
	    public void onSuccess(String res);
	    public void onFailure(Response response, Throwable e);
	} 
	
	public static interface SimpleCallback {
		public void onSuccess();
	}
	
	/**
	 * Gets the Gson-parsed reply object, which the receiver casts to the response class of the
	 * method it called; it also runs on the worker thread.
	 */
	public static interface SimpleJSONCallback {
		public void onSuccess(Object res);
	}
	
	/**
	 * Resolution order: the system property wins when set; otherwise Constants.test_domain chooses
	 * the staging or production base. The result has no trailing slash, so relative paths start
	 * with one.
	 */
	private String server_base() {
		// a setting that points the app at another server, such as a local one
		String base = System.getProperty("tracker.server");
		if (base != null) return base;
		if (Constants.test_domain) return "https://staging.tracker-api.example";
		else return "https://tracker-api.example";
	}
	
	/**
	 * Must run on a thread with a looper, normally the main thread, because new Handler() binds to
	 * the current thread's looper and toasts and progress updates are later posted there.
	 */
	public RestClient(App app) {
		client = new OkHttpClient();
		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		gson = new Gson();
		handler = new Handler();
		this.app = app;
	}
	
	public void get(String url, HttpCallback callback) {
		call("GET", url, null, null, callback);
	}
	
	private void post(String url, RequestBody body, HttpCallback callback) {
		call("POST", url, body, null, callback);
	}
	
	/**
	 * Form-encodes every map entry as a POST body against the server base. data must not be null;
	 * an empty map posts an empty form.
	 */
	public void apiPost(String relurl, HashMap<String, String> data, HttpCallback callback) {
		String url = server_base() + relurl;
		
		FormEncodingBuilder b = new FormEncodingBuilder();
		
		Iterator<HashMap.Entry<String, String>> entries = data.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<String, String> entry = entries.next();
		    b.add(entry.getKey(), entry.getValue());
		}
		
		RequestBody body = b.build();
		
		post(url, body, callback);
	}
	
	/**
	 * Appends each entry as a query parameter, which Uri.Builder percent-encodes, e.g. term "a b"
	 * becomes term=a%20b. data must not be null.
	 */
	private void apiGet(String relurl, HashMap<String, String> data, String credentials, HttpCallback callback) {
		Uri.Builder builder = Uri.parse(server_base() + relurl).buildUpon();
		
		Iterator<HashMap.Entry<String, String>> entries = data.entrySet().iterator();
		while (entries.hasNext()) {
		    Map.Entry<String, String> entry = entries.next();
		    builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		
		String url = builder.build().toString();
		
		call("GET", url, null, credentials, callback);
	}
	
	/**
	 * With no user it returns before any request, so neither callback runs and a progress bar
	 * shown by the caller stays visible. It writes uid and auth into the caller's map, creating
	 * one when data is null. Credentials.basic yields "Basic " plus Base64 of "id:password".
	 */
	private void userGet(String relurl, HashMap<String, String> data, HttpCallback callback, User user) {
		if (user == null) return;
		if (data == null) data = new HashMap<String, String>();
		data.put("uid", String.valueOf(user.id));
		data.put("auth", "AUTH_TOKEN_PLACEHOLDER");
		// the password goes in a header, not in the URL that servers and proxies log
		apiGet(relurl, data, Credentials.basic(String.valueOf(user.id), user.password), callback);
	}
	
	/**
	 * Merges parameters the same way as userGet, but the id, password and auth value travel as
	 * form fields in the POST body, with no Authorization header.
	 */
	public void userPost(String relurl, HashMap<String, String> data, HttpCallback callback, User user) {
		if (user == null) return;
		if (data == null) data = new HashMap<String, String>();
		data.put("uid", String.valueOf(user.id));
		data.put("pw", user.password);
		data.put("auth", "AUTH_TOKEN_PLACEHOLDER");
		apiPost(relurl, data, callback);
	}
	
	/**
	 * A non-null body makes the request a POST and a null one a GET; method only labels the log
	 * line. The request runs asynchronously, and this method returns at once.
	 */
	private void call(String method, String url, RequestBody body, String credentials, final HttpCallback cb) {
		Request.Builder requestBuilder = new Request.Builder()
				.url(url);

		if (body != null) requestBuilder = requestBuilder.post(body);
		if (credentials != null) requestBuilder = requestBuilder.header("Authorization", credentials);

		// query string may carry credentials, so it is left out of the log
		int queryStart = url.indexOf('?');
		String loggedUrl = queryStart >= 0 ? url.substring(0, queryStart) : url;
		Log.d("TRACKER", method + " to " + loggedUrl);
		
		Request request = requestBuilder.build();
		
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request failedRequest, IOException error) {
				// Network errors such as timeouts or no connection give no response object, so
				// callers see (null, null).
				cb.onFailure(null, null);
			}

			@Override
			public void onResponse(Response response) {
				int code = response.code();
				
				Log.d("TRACKER", String.valueOf(code));
				
				// Any 3xx reply that reaches here counts as a failure and is handed over with the
				// response so the caller can inspect it.
				if ((code >= 300 && code <= 399) || response.isRedirect()) {
					Log.d("TRACKER", "Redirect!");
					cb.onFailure(response, null);
					return;
			    }
			    
				// Non-2xx codes, e.g. 401 or 500, end here without reading the body.
				if (!response.isSuccessful()) {
					Log.e("TRACKER", "call failed - " + response.message());
					cb.onFailure(response, null);
					return;
				}
				
				String res;
				
				try {
					// string() reads the whole body into memory and can be consumed only once per
					// response.
					res = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
					cb.onFailure(response, null);
					return;
				}

				cb.onSuccess(res);
			}
			
		});

	}
	
	/**
	 * Lists the user's vehicles, filtered to the first of their groups when they belong to any;
	 * with no groups no group_id is sent. A null parse, as from an empty reply, and any failure
	 * produce no callback.
	 */
	public void getVehicles(App app, final SimpleJSONCallback callback) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("with_analyses", "0");
		
		if (app.user.group_ids.size() > 0) {
			data.put("group_id", String.valueOf(app.user.group_ids.get(0)));
		}
		
		userGet("/api/sensor",
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				Log.d("TRACKER", res);
				try {
					SensorListResponseJSON parsed = gson.fromJson(res, SensorListResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Invalid JSON returned");
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
			}
			
		}, app.user);
	}
	
	/**
	 * Probes connectivity with a plain GET to a public site; the result goes straight to the
	 * caller's callback, and app is not used.
	 */
	public void checkAccessToInternet(App app, HttpCallback callback) {
		get("http://www.google.com",
				callback);
	}
	
	/**
	 * Does two independent things: posts alert_channel to /api/user, and stores all ten flags in a
	 * local app-usage record before starting the upload of unsynced records of that type. The
	 * server post is asynchronous, so the local save does not wait for it.
	 */
	public void saveSettings(App app, final Context context,
			boolean accel_FEED, boolean accel_PUSH,
			boolean brake_FEED, boolean brake_PUSH,
			boolean speed_FEED, boolean speed_PUSH,
			boolean ign_FEED, boolean ign_PUSH,
			boolean arr_FEED, boolean arr_PUSH) {
		
		boolean anyPush = (accel_PUSH || brake_PUSH || speed_PUSH
				|| ign_PUSH || arr_PUSH);
		// alert_channel is 3 when any push flag is set and 0 otherwise; e.g. only brake_PUSH true
		// gives 3, and all push flags false gives 0. The feed flags do not affect it.
		int alert_channel = 0;
		if (anyPush) alert_channel = 3;
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("alert_channel", String.valueOf(alert_channel));
		data.put("id", app.user.id);
		
		userPost("/api/user",
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				toastToActivity("Saved settings!");
				Log.d("TRACKER", res);
			}

			@Override
			public void onFailure(Response response, Throwable e) {
			}
			
		}, app.user);

		String sensor_kn = SensorRecord.sensor_key_name(app.user, SensorRecord.TYPE_APP_USAGE);
		
		// Each flag is stored as "1" or "0" under its own property name.
		SensorRecord record = new SensorRecord(sensor_kn);
		record.add_data("accel_feed", accel_FEED ? "1" : "0");
		record.add_data("accel_push", accel_PUSH ? "1" : "0");
		record.add_data("brake_feed", brake_FEED ? "1" : "0");
		record.add_data("brake_push", brake_PUSH ? "1" : "0");
		record.add_data("speed_feed", speed_FEED ? "1" : "0");
		record.add_data("speed_push", speed_PUSH ? "1" : "0");
		record.add_data("ign_feed", ign_FEED ? "1": "0");
		record.add_data("ign_push", ign_PUSH ? "1" : "0");
		record.add_data("arr_feed", arr_FEED ? "1" : "0");
		record.add_data("arr_push", arr_PUSH ? "1" : "0");
		
		record.SaveToDB(app, app.dbHelper);
		
		saveUnsyncedSensorRecord(app, context, SensorRecord.TYPE_APP_USAGE);
	}
	
	/**
	 * Uploads one unsynced record of the given type. After the server confirms it, the record is
	 * marked saved and this method calls itself to send the next, so records go up one at a time
	 * until SensorRecord.Unsaved returns null or a post fails or is refused.
	 */
	public void saveUnsyncedSensorRecord(final App app, final Context context, final int record_type) {
		final SensorRecord record = SensorRecord.Unsaved(app, context, record_type);
		
		if (record != null) {
			
			final String sensor_kn = record.sensor_kn;
			// Copied into finals because the reply arrives later on another thread, where the
			// stored record is looked up again by this id.
			final String record_id = record.id;
			
			RequestBody body;
			
			try {
				JSONArray post_array = new JSONArray();
				JSONObject json = new JSONObject();
				// A ts of 0 means no timestamp was recorded, so the current time in ms is sent
				// instead.
				long ts = record.ts == 0 ? Util.nowTimestampMs() : record.ts;
				json.put("timestamp", ts);
				// prop_names and prop_values are read as parallel lists by index, so each value
				// needs a name at the same position.
				for (int i=0; i<record.prop_values.size(); i++) {
					json.put(record.prop_names.get(i), record.prop_values.get(i));
				}
				// The server takes an array, so a single record is wrapped as a one-element array.
				post_array.put(json);
				body = RequestBody.create(JSON, post_array.toString());
			} catch (Exception e) {
				Log.e("TRACKER", "Failed to produce JSON for post: " + e.toString());
				return;
			}
			
			// URL shape: base, then /enterprise_id/inbox/json/ followed by the sensor key name.
			post(server_base() + "/" + app.user.enterprise_id + "/inbox/json/" + sensor_kn,
					body,
					new RestClient.HttpCallback() {
				@Override
				public void onSuccess(String res) {
					try {
						BaseJSONResponse br = gson.fromJson(res, BaseJSONResponse.class);
						// Gson returns null for an empty reply; throwing sends that case to the
						// same toast as malformed JSON.
						if (br == null) throw new JsonSyntaxException("Empty reply");
						// With success false nothing is marked saved, so the record stays pending
						// for the next call.
						if (br.success) {
							SensorRecord saved = SensorRecord.Get(context, record_id);
							if (saved != null) {
								saved.mark_saved();
								saved.SaveToDB(context, app.dbHelper);
								
								// save unsynced again once we've found one we've saved
								saveUnsyncedSensorRecord(app, context, record_type);
							}
							
							Log.d("TRACKER", res);
						}
					}
					catch (JsonSyntaxException e) {
						toastToActivity("Problem saving!");
					}
				}

				@Override
				public void onFailure(Response response, Throwable e) {
				}
				
			});
		}
		else Log.d("TRACKER", "No unsaved records.");
	}
	
	
	/**
	 * Registers the device's push registration id with the server for the current user, using this
	 * client's own app field rather than a passed one.
	 */
	public void SendGCMConnection(final Context context, String regid) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("regid", regid);
		
		userPost("/gcm/connect",
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				toastToActivity("Saved settings!");
				Log.d("TRACKER", res);
			}

			@Override
			public void onFailure(Response response, Throwable e) {
			}
			
		}, app.user);

	}
	
	/**
	 * Fetches one alarm with its records; a buffer_ms of 60000 is 60 seconds.
	 */
	public void getAlarmRecords(App app, String sensor_kn, String alarm_id, final SimpleJSONCallback callback) {
				
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("with_records", "1");
		data.put("buffer_ms", "60000");
		
		userGet("/api/alarm/" + sensor_kn + "/" + alarm_id,
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				Log.d("TRACKER", res);
				try {
					AlarmResponseJSON parsed = gson.fromJson(res, AlarmResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Invalid JSON returned");
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
			}
			
		}, app.user);
	}
	
	/**
	 * Loads one vehicle with up to 15 alarms and up to 120 downsampled records from the last two
	 * hours. progressBar may be null; when given, it is shown here and hidden on success or
	 * failure.
	 */
	public void getVehicle(String kn, final ProgressBar progressBar, final SimpleJSONCallback callback) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("with_analyses", "0");
		data.put("with_alarms", "15");
		data.put("with_processers", "0");
		
		data.put("record_downsample", "1");
		data.put("with_records", "120");
		
		// 7200000 ms is 2 hours, e.g. a current time of 10,000,000 gives records_since 2,800,000.
		data.put("records_since", String.valueOf(Util.nowTimestampMs() - 7200000l));
		
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		
		userGet("/api/sensor/" + kn,
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				Log.d("TRACKER", res);
				hideProgressOnUIThread(progressBar);
				try {
					SensorResponseJSON parsed = gson.fromJson(res, SensorResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Invalid JSON returned");
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
				hideProgressOnUIThread(progressBar);
			}
			
		}, app.user);
	}
	
	/**
	 * term goes out as a query parameter; a null parse or a failure gives no callback.
	 */
	public void searchVehicle(String term, final SimpleJSONCallback callback) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("term", term);
		
		userGet("/api/search",
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				Log.d("TRACKER", res);
				try{
					SearchResponseJSON parsed = gson.fromJson(res, SearchResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Invalid JSON returned");
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
			}
			
		}, app.user);
	}
	
	/**
	 * Fetches one analysis with its properties; the progress bar is hidden before parsing, so it
	 * goes away even when the JSON is invalid.
	 */
	public void getAnalysis(String id, final ProgressBar progressBar, final SimpleJSONCallback callback) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("with_props", "1");
		
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		
		userGet("/api/analysis/" + id,
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				hideProgressOnUIThread(progressBar);
				try {
					AnalysisResponseJSON parsed = gson.fromJson(res, AnalysisResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Error parsing JSON: " + e.toString());
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
				hideProgressOnUIThread(progressBar);
			}
			
		}, app.user);
	}
	
	/**
	 * Unlike getVehicle, progressBar must not be null, since it is shown without a check. Inside
	 * the callbacks res names the reply body, not the downsample level.
	 */
	public void getHistoricalData(String sensor_kn, int res, long ts_start, long ts_end, 
			final ProgressBar progressBar, final SimpleJSONCallback callback) {
		
		// maximum number of points requested depends on the downsample level
		int query_max;
		
		// Level 3 asks for 100 points and level 1 for 200; any other value, e.g. 0 or 2, asks for
		// 500.
		if (res == 3) {
			query_max = 100;
		} else if (res == 1) {
			query_max = 200;
		} else {
			query_max = 500;
		}
		
		HashMap<String, String> data = new HashMap<String, String>();
		
		data.put("downsample", String.valueOf(res));
		data.put("sensor_kn", sensor_kn);
		data.put("ts_start", String.valueOf(ts_start));
		data.put("ts_end", String.valueOf(ts_end));
		data.put("max", String.valueOf(query_max));
		
		progressBar.setVisibility(View.VISIBLE);
		
		userGet("/api/data",
				data,
				new RestClient.HttpCallback() {
			@Override
			public void onSuccess(String res) {
				Log.d("TRACKER", res);
				hideProgressOnUIThread(progressBar);
				try {
					HistoryResponseJSON parsed = gson.fromJson(res, HistoryResponseJSON.class);
					if (parsed != null) callback.onSuccess(parsed);
				}
				catch (JsonSyntaxException e) {
					Log.e("TRACKER", "Invalid JSON returned");
				}
			}

			@Override
			public void onFailure(Response response, Throwable e) {
				hideProgressOnUIThread(progressBar);
			}
			
		}, app.user);
	}
	
	/**
	 * Posts the toast to the handler so it can be called from OkHttp's worker threads; app serves
	 * as the Context, so no activity is needed.
	 */
	public void toastToActivity(final String s) {
		handler.post(new Runnable() {
		    public void run()
		    {
		    	Toast toast = Toast.makeText(app, s, Toast.LENGTH_LONG);
		    	toast.show();
		    }
		});
	}
	
	/**
	 * A null dialog is ignored when the runnable runs.
	 */
	public void dismissDialogOnUIThread(final ProgressDialog dialog) {
		handler.post(new Runnable() {
		    public void run()
		    {
		    	if (dialog != null) dialog.dismiss();
		    }
		});
	}
	
	public void hideProgressOnUIThread(final ProgressBar progressBar) {
		handler.post(new Runnable() {
		    public void run()
		    {
		    	if (progressBar != null) progressBar.setVisibility(View.GONE);
		    }
		});
	}
	
	/**
	 * Shows a non-cancelable dialog at once, so it must run on the UI thread; a null message
	 * becomes "Working...". When not indeterminate it shows a horizontal bar with a max of 100, so
	 * callers set progress on a 0 to 100 scale.
	 */
	public static ProgressDialog open_loader(Context ctx, String msg, boolean indeterminate) {
		if (msg == null) msg = "Working...";
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setMessage(msg);
		dialog.setTitle("Please Wait");
		dialog.setCancelable(false);
		dialog.setIndeterminate(indeterminate);
		if (!indeterminate) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
		}
		dialog.show();
		return dialog;
	}
	
}
