// Stand-in for the app's backend server (the REST API that RestClient calls), which this project
// doesn't have. It keeps its state in memory, loaded from seed.json, and answers each call from that
// state and the request, on 127.0.0.1. start() points the app at it through the system property
// "tracker.server" that RestClient.server_base reads.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the app's REST calls from in-memory state that load() rebuilds from seed.json, generating
 * each sensor's records and alarms relative to the current time. start() creates the server once,
 * and calling it again resets the state. handle() merges query, Basic-auth and form parameters,
 * then calls answer() under the class lock that start() and load() also hold, so no call sees a
 * half-loaded state. answer() dispatches on the path and uses window() and analysis() for record
 * queries. Every reply is HTTP 200 with a JSON envelope whose success and code fields carry the
 * outcome.
 */
public class TrackerServer {
	private static HttpServer server;
	private static final Gson gson = new Gson();

	/**
	 * The parsed seed, kept after load(); its user and sensor objects are the same ones held in
	 * users and sensors, so changes made through those maps show here too.
	 */
	public static JsonObject seed;
	/**
	 * Keyed by each user's id, which is the value a signed-in call sends as uid.
	 */
	public static Map<String, JsonObject> users;
	public static Map<String, JsonObject> sensors; // by kn
	public static Map<String, List<JsonObject>> records; // by sensor kn, oldest first
	public static Map<String, List<JsonObject>> alarms; // by sensor kn, newest first
	public static Map<String, JsonArray> inbox; // uploaded records by key name
	/**
	 * Each message sent through /api/email/send, stored as its request parameters plus a from
	 * entry.
	 */
	public static List<Map<String, String>> emails;

	/** Starts the server once, loads the seed afresh and points the app at it; gives its address. */
	public static synchronized String start() throws IOException {
		// The server is created only on the first call; later calls keep the same port and only
		// reload the state.
		if (server == null) {
			// Port 0 lets the system pick a free port, which getAddress reads back below.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", TrackerServer::handle);
			server.start();
		}
		// Runs on every call, so each start() discards password changes, uploads and sent emails.
		load();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("tracker.server", base);
		return base;
	}

	static synchronized void load() {
		seed = JsonParser.parseReader(new InputStreamReader(
				TrackerServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		// One timestamp serves the whole load, so all derived times line up with each other.
		long now = System.currentTimeMillis();
		users = new HashMap<>();
		sensors = new HashMap<>();
		records = new HashMap<>();
		alarms = new HashMap<>();
		inbox = new HashMap<>();
		emails = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			u.addProperty("enterprise_id", seed.get("enterprise_id").getAsString());
			// For example, age_days 30 gives a creation time 30 × 86400000 ms before now.
			u.addProperty("ts_created", now - u.get("age_days").getAsLong() * 86400000L);
			users.put(u.get("id").getAsString(), u);
		}
		// Record interval in ms and record count: record_every_min 5 and record_hours 24 give
		// every 300000 and count 288.
		long every = seed.get("record_every_min").getAsLong() * 60000L;
		int count = (int) (seed.get("record_hours").getAsLong() * 3600000L / every);
		for (JsonElement e : seed.getAsJsonArray("sensors")) {
			JsonObject s = e.getAsJsonObject();
			String kn = s.get("kn").getAsString();
			JsonArray route = s.getAsJsonArray("route");
			List<JsonObject> recs = new ArrayList<>();
			// the vehicle drives its route back and forth, one point a record, the newest now
			for (int i = 0; i < count; i++) {
				// Timestamps rise by every from i=0, so i=count-1 lands exactly on now; with count
				// 288 the first record is 287 intervals back.
				long ts = now - (long) (count - 1 - i) * every;
				// Route points are [lat, lon, speed] and the index wraps, so a 4-point route is
				// used as 0,1,2,3,0 and so on; q is the next point, which gives the heading.
				JsonArray p = route.get(i % route.size()).getAsJsonArray();
				JsonArray q = route.get((i + 1) % route.size()).getAsJsonArray();
				JsonObject r = new JsonObject();
				r.addProperty("kn", kn + "_" + ts);
				r.addProperty("ts", ts);
				JsonObject loc = new JsonObject();
				loc.addProperty("type", "Point");
				JsonArray coords = new JsonArray();
				// Stored as strings in [lon, lat] order, since GeoJSON points put longitude first;
				// distance() reads them back in that order.
				coords.add(p.get(1).getAsString());
				coords.add(p.get(0).getAsString());
				loc.add("coordinates", coords);
				r.add("location", loc);
				r.addProperty("bearing", bearing(p, q));
				r.addProperty("speed", p.get(2).getAsDouble());
				recs.add(r);
			}
			records.put(kn, recs);
			// count must be at least 1, otherwise recs is empty and this get(-1) throws.
			JsonObject last = recs.get(recs.size() - 1);
			// Uses the same index as the last record's route point, so the sensor's lat and lon
			// match its newest record.
			JsonArray lastPoint = route.get((count - 1) % route.size()).getAsJsonArray();
			s.addProperty("lat", lastPoint.get(0).getAsDouble());
			s.addProperty("lon", lastPoint.get(1).getAsDouble());
			s.addProperty("bearing", last.get("bearing").getAsDouble());
			s.addProperty("ts_updated", last.get("ts").getAsLong());
			s.addProperty("ts_created", now - 365 * 86400000L);
			List<JsonObject> al = new ArrayList<>();
			for (JsonElement ae : s.getAsJsonArray("alarms")) {
				JsonObject a = ae.getAsJsonObject();
				// For example, minutes_ago 90 and duration_min 5 give an alarm running from 90 to
				// 85 minutes before now.
				long start = now - a.get("minutes_ago").getAsLong() * 60000L;
				JsonObject alarm = new JsonObject();
				alarm.addProperty("key", a.get("id").getAsString());
				alarm.addProperty("id", a.get("id").getAsString());
				alarm.addProperty("ts_start", start);
				alarm.addProperty("ts_end", start + a.get("duration_min").getAsLong() * 60000L);
				alarm.addProperty("rule_name", a.get("rule_name").getAsString());
				alarm.addProperty("rule_id", a.get("rule_id").getAsLong());
				alarm.addProperty("sensor_key", s.get("key").getAsString());
				alarm.addProperty("apex", a.get("apex").getAsDouble());
				// Links the alarm to the record closest in time to its start.
				alarm.addProperty("first_record_kn", nearest(recs, start).get("kn").getAsString());
				al.add(alarm);
			}
			alarms.put(kn, al);
			// The route and alarm seeds are dropped once used, so sensor replies carry only the
			// derived fields; alarms are added per request.
			s.remove("route");
			s.remove("alarms");
			sensors.put(kn, s);
		}
	}

	/**
	 * Compass heading from p to q in degrees, 0 at north and turning clockwise. The longitude
	 * change is scaled by cos(lat) so both axes are in like units, and atan2(dx, dy) measures from
	 * north. Due east gives 90 and due south 180; due west gives -90, which the +360 and % 360
	 * turn into 270.
	 */
	static double bearing(JsonArray p, JsonArray q) {
		double dy = q.get(0).getAsDouble() - p.get(0).getAsDouble();
		double dx = (q.get(1).getAsDouble() - p.get(1).getAsDouble()) * Math.cos(Math.toRadians(p.get(0).getAsDouble()));
		return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
	}

	/**
	 * Linear scan; the strict < keeps the earlier record on a tie, and an empty list throws at
	 * get(0).
	 */
	static JsonObject nearest(List<JsonObject> recs, long ts) {
		JsonObject best = recs.get(0);
		for (JsonObject r : recs) {
			if (Math.abs(r.get("ts").getAsLong() - ts) < Math.abs(best.get("ts").getAsLong() - ts)) best = r;
		}
		return best;
	}

	/**
	 * The merge order sets precedence: query parameters first, then the Basic header's uid and pw,
	 * then form fields, which override both.
	 */
	static void handle(HttpExchange ex) throws IOException {
		JsonObject res;
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			p.remove("pw"); // a password is taken from a form body or the Authorization header, never from the URL
			String basic = ex.getRequestHeaders().getFirst("Authorization");
			if (basic != null && basic.startsWith("Basic ")) {
				// Splits at the first colon only, so a password may contain colons; a decoded
				// value with no colon throws and ends as a code 0 reply.
				String[] idPw = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				p.put("uid", idPw[0]);
				p.put("pw", idPw[1]);
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) p.putAll(params(body));
			// Same lock as the static synchronized start() and load(), so answers never interleave
			// with a reload or with each other.
			synchronized (TrackerServer.class) {
				res = answer(ex.getRequestURI().getPath(), p, body);
			}
		} catch (RuntimeException e) {
			// Any runtime error in parsing or answering, such as a bad number or JSON body,
			// becomes a code 0 failure rather than an HTTP error.
			res = fail(0, "Bad request: " + e);
		}
		byte[] out = gson.toJson(res).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		// The status is always 200, so callers must read success and code from the body.
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * A pair without '=' maps to the empty string, a repeated key keeps its last value, and null
	 * or empty input gives an empty map.
	 */
	static Map<String, String> params(String q) {
		Map<String, String> m = new HashMap<>();
		if (q == null || q.isEmpty()) return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		// URL decoding also turns '+' into a space.
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Success envelope with code 0; message and data are added only when given.
	 */
	static JsonObject ok(JsonObject data, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.addProperty("code", 0);
		if (message != null) o.addProperty("message", message);
		if (data != null) o.add("data", data);
		return o;
	}

	/**
	 * Failure codes used below: 0 for a bad request, 1 for rejected input or a missing item, 2 for
	 * not authorised, 6 for an unknown sensor, 404 for an unknown path.
	 */
	static JsonObject fail(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("code", code);
		o.addProperty("message", message);
		return o;
	}

	static JsonObject publicUser(JsonObject u) {
		// A deep copy, so removing the password here leaves the stored user intact.
		JsonObject o = u.deepCopy();
		o.remove("password");
		o.remove("age_days");
		return o;
	}

	static JsonObject findLogin(String login) {
		for (JsonObject u : users.values()) {
			// Email matches ignoring case and phone only exactly; with several matches, the first
			// in HashMap order wins.
			if (login.equalsIgnoreCase(u.get("email").getAsString()) || login.equals(u.get("phone").getAsString())) return u;
		}
		return null;
	}

	static JsonObject answer(String path, Map<String, String> p, String body) {
		// The path is split without its leading slash: /api/sensor/k gives [api, sensor, k], so
		// parts[2] is the sensor kn.
		String[] parts = path.substring(1).split("/");
		// Login reads _login and _pw, not the uid and pw used by every later call.
		if (path.equals("/api/login")) {
			JsonObject u = findLogin(p.getOrDefault("_login", ""));
			if (u == null || !u.get("password").getAsString().equals(p.get("_pw"))) {
				return fail(1, "Login or password is incorrect");
			}
			JsonObject data = new JsonObject();
			data.add("user", publicUser(u));
			return ok(data, null);
		}
		if (path.startsWith("/api/public/forgot_password/")) {
			JsonObject u = findLogin(parts[3]);
			if (u == null) return fail(1, "No account found for " + parts[3]);
			// Only confirms that the account exists; no password is changed and no mail is
			// recorded.
			return ok(null, "A new password has been sent to " + parts[3]);
		}
		// Upload path /{enterprise_id}/inbox/json/{key}, accepted without sign-in; the body must
		// be a JSON array, and it is appended to that key's inbox.
		if (parts.length == 4 && parts[1].equals("inbox") && parts[2].equals("json")) {
			if (!parts[0].equals(seed.get("enterprise_id").getAsString())) return fail(1, "Unknown enterprise");
			JsonArray recs = JsonParser.parseString(body).getAsJsonArray();
			inbox.computeIfAbsent(parts[3], k -> new JsonArray()).addAll(recs);
			return ok(null, "Saved " + recs.size() + " record(s)");
		}

		// every other call is made by a signed-in user
		JsonObject user = users.get(p.getOrDefault("uid", ""));
		// uid is matched against user ids, not logins; a missing pw never equals a stored
		// password.
		if (user == null || !user.get("password").getAsString().equals(p.get("pw"))) {
			return fail(2, "Not authorised");
		}
		// Level 4 sees every sensor and may change any user.
		boolean admin = user.get("level").getAsInt() == 4;

		if (path.equals("/api/sensor")) {
			JsonArray list = new JsonArray();
			for (JsonObject s : sensors.values()) {
				// JsonPrimitive equality never matches a string to a number, so group_ids entries
				// must be JSON strings to match the group_id parameter.
				if (admin || s.getAsJsonArray("group_ids").contains(new com.google.gson.JsonPrimitive(p.getOrDefault("group_id", "")))) list.add(s);
			}
			JsonObject data = new JsonObject();
			data.add("sensors", list);
			return ok(data, null);
		}
		if (path.startsWith("/api/sensor/")) {
			JsonObject s = sensors.get(parts[2]);
			if (s == null) return fail(6, "Sensor not found");
			// Works on a copy so the alarms and records added for this reply never stay on the
			// stored sensor.
			JsonObject out = s.deepCopy();
			JsonArray al = new JsonArray();
			List<JsonObject> list = alarms.get(parts[2]);
			// with_alarms defaults to 0; for example, 3 with 2 stored alarms returns both, in
			// stored order.
			int n = Math.min(list.size(), Integer.parseInt(p.getOrDefault("with_alarms", "0")));
			for (int i = 0; i < n; i++) al.add(list.get(i));
			out.add("alarms", al);
			// Records from records_since up to the newest, at most with_records, which also
			// defaults to 0.
			out.add("records", window(parts[2], Long.parseLong(p.getOrDefault("records_since", "0")), Long.MAX_VALUE,
					Integer.parseInt(p.getOrDefault("with_records", "0"))));
			JsonObject data = new JsonObject();
			data.add("sensor", out);
			return ok(data, null);
		}
		if (path.equals("/api/search")) {
			// The term is upper-cased and matched as a substring of names, so it finds only
			// upper-case text; an empty term finds nothing.
			String term = p.getOrDefault("term", "").toUpperCase(Locale.US);
			JsonArray results = new JsonArray();
			for (JsonObject s : sensors.values()) {
				if (!term.isEmpty() && s.get("name").getAsString().contains(term)) {
					JsonObject r = new JsonObject();
					r.addProperty("id", s.get("kn").getAsString());
					r.addProperty("type", "sensor");
					r.addProperty("label", s.get("name").getAsString());
					results.add(r);
				}
			}
			JsonObject data = new JsonObject();
			data.add("results", results);
			return ok(data, null);
		}
		if (path.equals("/api/data")) {
			String kn = p.get("sensor_kn");
			if (!sensors.containsKey(kn)) return fail(6, "Sensor not found");
			JsonObject data = new JsonObject();
			// ts_start and ts_end are required; a missing one throws in parseLong and gives a code
			// 0 reply.
			data.add("records", window(kn, Long.parseLong(p.get("ts_start")), Long.parseLong(p.get("ts_end")),
					Integer.parseInt(p.getOrDefault("max", "500"))));
			return ok(data, null);
		}
		if (path.startsWith("/api/analysis/")) {
			// The last underscore splits kn from the date, so a kn containing underscores
			// survives: v_1_yyyy-MM-dd gives kn v_1. A name with no underscore throws and gives a
			// code 0 reply.
			int cut = parts[2].lastIndexOf('_');
			String kn = parts[2].substring(0, cut);
			if (!sensors.containsKey(kn)) return fail(6, "Sensor not found");
			JsonObject data = new JsonObject();
			data.add("analysis", analysis(kn, parts[2].substring(cut + 1)));
			return ok(data, null);
		}
		if (path.startsWith("/api/alarm/")) {
			if (!sensors.containsKey(parts[2])) return fail(6, "Sensor not found");
			for (JsonObject a : alarms.get(parts[2])) {
				if (a.get("id").getAsString().equals(parts[3])) {
					// buffer_ms widens the window on both sides, so 60000 adds a minute before the
					// start and after the end; the record count is unlimited.
					long buffer = Long.parseLong(p.getOrDefault("buffer_ms", "0"));
					JsonObject data = new JsonObject();
					data.add("alarm", a);
					data.add("records", window(parts[2], a.get("ts_start").getAsLong() - buffer,
							a.get("ts_end").getAsLong() + buffer, Integer.MAX_VALUE));
					return ok(data, null);
				}
			}
			return fail(1, "Alarm not found");
		}
		if (path.equals("/api/user")) {
			JsonObject target = users.get(p.getOrDefault("id", ""));
			// Only the user themself or an admin may change a target.
			if (target == null || (target != user && !admin)) return fail(2, "Not authorised");
			// A password change returns at once, so an alert_channel sent in the same request is
			// ignored.
			if (p.containsKey("password")) {
				target.addProperty("password", p.get("password"));
				return ok(null, "Password changed");
			}
			if (p.containsKey("alert_channel")) target.addProperty("alert_channel", Integer.parseInt(p.get("alert_channel")));
			return ok(null, "Saved");
		}
		if (path.equals("/api/email/send")) {
			if (p.getOrDefault("message", "").isEmpty()) return fail(1, "Empty message");
			// Stores a copy of every request parameter, with from set to the sender's email.
			Map<String, String> mail = new HashMap<>(p);
			mail.put("from", user.get("email").getAsString());
			emails.add(mail);
			return ok(null, "Sent");
		}
		if (path.equals("/gcm/connect")) {
			// Overwrites any registration id stored earlier.
			user.addProperty("gcm_reg_id", p.get("regid"));
			return ok(null, "Connected");
		}
		return fail(404, "No such call: " + path);
	}

	/** The sensor's records from start to end, newest first, at most max. */
	static JsonArray window(String kn, long start, long end, int max) {
		JsonArray out = new JsonArray();
		List<JsonObject> recs = records.get(kn);
		// Walks the oldest-first list from its end, so output is newest first and the max limit
		// keeps the newest; max 0 gives an empty array.
		for (int i = recs.size() - 1; i >= 0 && out.size() < max; i--) {
			long ts = recs.get(i).get("ts").getAsLong();
			if (ts >= start && ts <= end) out.add(recs.get(i));
		}
		return out;
	}

	/** The day's distance, driving time and alarm counts from the records and alarms of that date. */
	static JsonElement analysis(String kn, String date) {
		// Formats in the JVM's default time zone, so which records fall on the date depends on
		// that zone.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		double meters = 0;
		int work = 0;
		// Seconds per record: record_every_min 5 gives 300.
		long every = seed.get("record_every_min").getAsLong() * 60;
		JsonObject prev = null;
		for (JsonObject r : records.get(kn)) {
			if (!iso.format(r.get("ts").getAsLong()).equals(date)) continue;
			// Sums the distance between consecutive records of that date only.
			if (prev != null) meters += distance(prev, r);
			// Each moving record counts one interval, so 10 such records at 300 s give work_secs
			// 3000.
			if (r.get("speed").getAsDouble() > 0) work += every;
			prev = r;
		}
		// No record on that date gives a JSON null analysis.
		if (prev == null) return JsonNull.INSTANCE;
		int accel = 0, brake = 0, speed = 0;
		for (JsonObject a : alarms.get(kn)) {
			if (!iso.format(a.get("ts_start").getAsLong()).equals(date)) continue;
			long rule = a.get("rule_id").getAsLong();
			// Only alarms with one of these three rule_id values are counted; any other alarm on
			// that date adds nothing.
			if (rule == 5703128158568448L) accel++;
			if (rule == 5669283816275968L) brake++;
			if (rule == 5768755258851328L) speed++;
		}
		JsonObject cols = new JsonObject();
		cols.addProperty("n_accel", accel);
		cols.addProperty("n_braking", brake);
		cols.addProperty("n_speeding", speed);
		// Starts at 5 and loses one per counted alarm, never going below 1: 2 accel and 3 speeding
		// alarms give 1.
		cols.addProperty("rating", Math.max(1, 5 - accel - brake - speed));
		cols.addProperty("total_distance", (int) meters);
		cols.addProperty("work_secs", work);
		JsonObject a = new JsonObject();
		a.addProperty("key", kn + "_" + date);
		a.addProperty("kn", kn + "_" + date);
		// Time of that date's last record.
		a.addProperty("ts_created", prev.get("ts").getAsLong());
		a.add("columns", cols);
		return a;
	}

	/**
	 * Haversine distance in meters on a sphere of radius 6371000 m, reading coordinates as [lon,
	 * lat]; 0.01 degree of latitude comes to about 1112 m.
	 */
	static double distance(JsonObject a, JsonObject b) {
		JsonArray p = a.getAsJsonObject("location").getAsJsonArray("coordinates");
		JsonArray q = b.getAsJsonObject("location").getAsJsonArray("coordinates");
		double lat1 = Math.toRadians(p.get(1).getAsDouble()), lat2 = Math.toRadians(q.get(1).getAsDouble());
		double dlat = lat2 - lat1, dlon = Math.toRadians(q.get(0).getAsDouble() - p.get(0).getAsDouble());
		double h = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dlon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
