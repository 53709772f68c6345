/*
 * Stand-in for the app's backend servers (places, cinema, fuel, hotels, offers and deals,
 * weather, tips, menus, reviews, vendor lists, feedback, settings, messages and images). One
 * small HTTP server (the JDK's com.sun.net.httpserver) answers every endpoint the app calls,
 * routing by path, and computes each answer from the request and the JSON files in
 * stubs/server/data (or the folder named by the system property stubserver.data). Tests start it
 * in-process with start(); main() runs it standalone. Texts in the data may hold "{host}", which
 * every reply replaces with this server's base URL as the request's Host header names it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	/** The server preferences of the app; /v1/settings points each of them at this server. */
	static final String[] PREF_KEYS = { "pref_Aroundmedb_key", "pref_Betadb_key", "pref_Booking_key",
			"pref_Cinema_key", "pref_Cinemaextra_key", "pref_Feedback_key", "pref_Foursquare_key", "pref_Gas_key",
			"pref_Menu_key", "pref_Telegate_key", "pref_Wheater_key", "pref_Yelp_key", "pref_Yext_key" };

	private static final String JSON = "application/json; charset=utf-8";

	private static String baseUrl;

	static JSONArray places, films, deals, offers;
	static JSONObject tips, reviews, menus, lists, weather, message;

	/** Places stored by /v1/addplace; searches see them next to the data file's places. */
	static final List<JSONObject> added = new CopyOnWriteArrayList<>();
	private static final Map<String, List<String>> feedback = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final AtomicInteger failNext = new AtomicInteger();
	private static final AtomicInteger failTimes = new AtomicInteger();
	static volatile String notificationNext;
	private static volatile double pendNext;
	private static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	/**
	 * Starts the server once, on a free port of the loopback address, and returns its base URL
	 * such as "http://127.0.0.1:43121". Later calls return the same URL.
	 */
	public static synchronized String start() {
		if (baseUrl == null) {
			baseUrl = startOn(0);
		}
		return baseUrl;
	}

	/** Standalone run: serves on port args[0] (default 8080) until the process is stopped. */
	public static void main(String[] args) throws Exception {
		String url = startOn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		synchronized (StubServer.class) {
			baseUrl = url;
		}
		System.out.println(url);
		Thread.currentThread().join();
	}

	private static String startOn(int port) {
		try {
			load(new File(System.getProperty("stubserver.data", "stubs/server/data")));
			InetAddress loopback = InetAddress.getLoopbackAddress();
			final HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			// A thread inherits the daemon flag of the thread that creates it, so starting the
			// server from a daemon thread makes its dispatcher a daemon too.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
	}

	private static void load(File dir) throws Exception {
		places = new JSONArray(read(dir, "places.json"));
		films = new JSONArray(read(dir, "films.json"));
		deals = new JSONArray(read(dir, "deals.json"));
		offers = new JSONArray(read(dir, "offers.json"));
		tips = new JSONObject(read(dir, "tips.json"));
		reviews = new JSONObject(read(dir, "reviews.json"));
		menus = new JSONObject(read(dir, "menus.json"));
		lists = new JSONObject(read(dir, "lists.json"));
		weather = new JSONObject(read(dir, "weather.json"));
		message = new JSONObject(read(dir, "message.json"));
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	// ---- read-outs and hooks for tests ----

	/** Every request so far, in order, as "path?rawQuery" (the path decoded). */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** Number of /v2/sendfeedback calls for a place id (pid). */
	public static int feedbackCount(String pid) {
		return feedbackCodes(pid).size();
	}

	/** The fbk_code values sent for a place id, in order. */
	public static List<String> feedbackCodes(String pid) {
		List<String> codes = feedback.get(pid);
		return codes == null ? new ArrayList<String>() : new ArrayList<>(codes);
	}

	/** Offer traces: kind is "detail", "redeem" or "redeemfalse". */
	public static int traceCount(String kind, String offerId) {
		return count(kind + ":" + offerId);
	}

	/** Hits on /stat/<kind> (the stats and venueStats trace links). */
	public static int statCount(String kind) {
		return count("stat:" + kind);
	}

	/** Copies of the places stored through /v1/addplace. */
	public static List<JSONObject> addedPlaces() {
		List<JSONObject> copy = new ArrayList<>();
		for (JSONObject p : added) {
			copy.add(copy(p));
		}
		return copy;
	}

	/** The next request, whatever it is, is answered with this HTTP status and a JSON error. */
	public static void failNext(int httpStatus) {
		failNext(httpStatus, 1);
	}

	/** The next requests, as many as given, are answered with this HTTP status and a JSON error. */
	public static void failNext(int httpStatus, int requests) {
		failNext.set(httpStatus);
		failTimes.set(requests);
	}

	/** The next weather forecast carries this notification text instead of its own. */
	public static void notificationNext(String text) {
		notificationNext = text;
	}

	/**
	 * The next request is answered, as a slow backend answers, with a resultUrl to poll every
	 * 0.05 s for at most timeoutSeconds; the polls (/v1/pending) never get past status 202.
	 */
	public static void pendNext(double timeoutSeconds) {
		pendNext = timeoutSeconds;
	}

	/** Forgets added places, feedback, traces, the request log and a pending failNext, notificationNext or pendNext. */
	public static void reset() {
		added.clear();
		feedback.clear();
		counters.clear();
		requests.clear();
		failNext.set(0);
		failTimes.set(0);
		notificationNext = null;
		pendNext = 0;
	}

	private static int count(String key) {
		AtomicInteger n = counters.get(key);
		return n == null ? 0 : n.get();
	}

	static void increment(String key) {
		counters.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
	}

	// ---- requests and replies ----

	/** One request: decoded path, query parameters, and the base URL taken from the Host header. */
	static final class Req {
		final String path, rawPath, rawQuery, host, base;
		final Map<String, String> q = new LinkedHashMap<>();

		Req(HttpExchange ex) {
			path = ex.getRequestURI().getPath();
			rawPath = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h != null ? h : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
			base = "http://" + host;
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq);
					if (!k.isEmpty()) {
						q.put(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
					}
				}
			}
		}

		boolean has(String k) {
			return q.containsKey(k);
		}

		String p(String k) {
			return q.get(k);
		}

		String p(String k, String def) {
			String v = q.get(k);
			return v == null ? def : v;
		}

		int i(String k, int def) {
			try {
				return Integer.parseInt(q.get(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		double d(String k) {
			try {
				return Double.parseDouble(q.get(k).trim());
			} catch (RuntimeException e) {
				return Double.NaN;
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static JSONObject envelope(Object result) throws Exception {
		JSONObject o = new JSONObject();
		o.put("status", 200);
		o.put("result", result);
		return o;
	}

	static Reply json(Req r, int code, JSONObject o) {
		return new Reply(code, JSON, o.toString().replace("{host}", r.base).getBytes(StandardCharsets.UTF_8));
	}

	static Reply ok(Req r, Object result) throws Exception {
		return json(r, 200, envelope(result));
	}

	/** The answer when nothing matches: status 200 and an empty result array. */
	static Reply none(Req r) throws Exception {
		return ok(r, new JSONArray());
	}

	static Reply error(Req r, int code, String text) throws Exception {
		JSONObject o = new JSONObject();
		o.put("status", code);
		o.put("error", text);
		return json(r, code, o);
	}

	/** HTTP 423: the point (or the country parameter) lies outside the US and Germany. */
	static Reply unsupported(Req r) throws Exception {
		return error(r, 423, "country not supported");
	}

	static Reply html(String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
		return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		Req r = new Req(ex);
		requests.add(r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
		try {
			int fail = failTimes.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? failNext.get() : 0;
			double pend = pendNext;
			pendNext = 0;
			reply = fail != 0 ? error(r, fail, "failure requested by the test") : pend > 0 ? pending(r, pend) : route(r);
		} catch (Exception e) {
			try {
				reply = error(r, 500, e.toString());
			} catch (Exception e2) {
				reply = new Reply(500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
			}
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Reply route(Req r) throws Exception {
		String p = r.path;
		if (p.startsWith("/img/") && p.endsWith(".png")) {
			return new Reply(200, "image/png", png(p.substring(5, p.length() - 4)));
		}
		if (p.startsWith("/web/")) {
			return html(p.substring(5).replace('-', ' '), "<p>Page served by the stand-in server.</p>");
		}
		if (p.startsWith("/stat/")) {
			increment("stat:" + p.substring(6));
			JSONObject o = new JSONObject();
			o.put("status", 200);
			return json(r, 200, o);
		}
		if (p.startsWith("/v3/categorysearch/")) {
			return Places.search(r, p.substring("/v3/categorysearch/".length()), false);
		}
		if (p.startsWith("/v3/freesearch/")) {
			return Places.search(r, p.substring("/v3/freesearch/".length()), true);
		}
		if (p.startsWith("/v1/detail/")) {
			return Places.detail(r, p.substring("/v1/detail/".length()));
		}
		if (p.startsWith("/v2/match_get_tips_and_reviews/")) {
			return Extras.tips(r, p.substring("/v2/match_get_tips_and_reviews/".length()));
		}
		switch (p) {
			case "/v1/detail":
			case "/v1/redeem":
			case "/v1/redeemfalse":
				return Places.trace(r, p.substring(4));
			case "/v1/report/add_venue":
				return Places.addVenuePage(r);
			case "/v1/addplace":
				return Places.addPlace(r);
			case "/v1/settings":
				return Extras.settings(r);
			case "/v1/message":
				return Extras.message(r);
			case "/v1/pending":
				return json(r, 200, new JSONObject().put("status", 202));
			case "/v2/cinema":
				return Places.cinemas(r);
			case "/v2/movie":
				return Extras.films(r);
			case "/v2/schedule":
				return Extras.schedule(r);
			case "/v2/match":
				return Extras.match(r);
			case "/v2/search":
				if (r.has("filter")) {
					return Places.fuel(r);
				}
				if (r.has("term")) {
					return Extras.reviewSearch(r);
				}
				break;
			case "/v3/getnearby":
				return Places.hotels(r);
			case "/v2/offerlist":
				return Places.offers(r);
			case "/v2/resultlist":
				return Places.offerBanner(r);
			case "/v1/search":
				return Places.deals(r);
			case "/edit_venue":
				return echoPage("Edit listing: " + r.p("company", ""), r);
			case "/claim":
				return echoPage("Claim your business: " + r.p("title", r.p("company", "")), r);
			case "/v1/search_forecast":
				return Extras.weather(r);
			case "/v4/restaurant":
				return Extras.restaurant(r);
			case "/v1/lookup":
				return Extras.reviewLookup(r);
			case "/getlist":
				return Extras.vendorList(r);
			case "/v2/sendfeedback":
				return feedback(r);
			default:
				break;
		}
		return error(r, 404, "no such endpoint: " + p);
	}

	/** A reply whose result is to be polled at /v1/pending, which stays at status 202. */
	private static Reply pending(Req r, double timeoutSeconds) throws Exception {
		JSONObject poll = new JSONObject().put("url", r.base + "/v1/pending").put("timetocall", 0.05).put("timeout", timeoutSeconds);
		return json(r, 200, new JSONObject().put("status", 200).put("resultUrl", poll));
	}

	/** /v2/sendfeedback?uiid&pid&fbk_code: records the code for the place. */
	private static Reply feedback(Req r) throws Exception {
		feedback.computeIfAbsent(r.p("pid", ""), k -> new CopyOnWriteArrayList<String>()).add(r.p("fbk_code", ""));
		JSONObject o = new JSONObject();
		o.put("status", 200);
		return json(r, 200, o);
	}

	/** A page listing the received fields (edit venue, claim). */
	private static Reply echoPage(String title, Req r) {
		StringBuilder b = new StringBuilder("<table>");
		for (Map.Entry<String, String> e : r.q.entrySet()) {
			if (!e.getKey().equals("amii")) {
				b.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(esc(e.getValue())).append("</td></tr>");
			}
		}
		return html(title, b.append("</table>").toString());
	}

	/** A 96x64 PNG of one colour derived from the name. */
	static byte[] png(String name) {
		return pngs.computeIfAbsent(name, n -> {
			try {
				int h = n.hashCode() * 0x9E3779B1;
				byte[] rgb = { (byte) (64 + (h & 0x7f)), (byte) (64 + ((h >>> 8) & 0x7f)), (byte) (64 + ((h >>> 16) & 0x7f)) };
				int w = 96, ht = 64;
				byte[] raw = new byte[ht * (1 + w * 3)];
				for (int y = 0; y < ht; y++) {
					for (int x = 0; x < w; x++) {
						System.arraycopy(rgb, 0, raw, y * (1 + w * 3) + 1 + x * 3, 3);
					}
				}
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
					d.write(raw);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
				ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
				DataOutputStream dd = new DataOutputStream(ihdr);
				dd.writeInt(w);
				dd.writeInt(ht);
				dd.write(new byte[] { 8, 2, 0, 0, 0 });
				chunk(out, "IHDR", ihdr.toByteArray());
				chunk(out, "IDAT", z.toByteArray());
				chunk(out, "IEND", new byte[0]);
				return out.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
