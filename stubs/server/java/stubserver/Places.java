/*
 * Part of the stand-in server (see StubServer): the place backends. Category and free-text place
 * search, place and deal details, cinemas, fuel prices, hotels with availability, German offers,
 * US deals, offer traces and adding a place, all computed from places.json, deals.json and
 * offers.json plus the places added at run time.
 */
package stubserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Places {

	static final double RADIUS_KM = 50;

	/** Keys only the server reads; no reply carries them. */
	private static final String[] INTERNAL = { "id", "cat", "hotel", "added" };

	/**
	 * Keys a list row leaves out; the row's detailUrl answers them. They are the fields whose
	 * sections the detail screen redraws after that answer.
	 */
	private static final Set<String> DETAIL = new HashSet<>(Arrays.asList("description", "additionalDescription",
			"hoursOfOperations", "photos", "lists", "videos", "paymentTypes", "socialInfo", "openTable", "scootAdvertId"));

	private static final String[] STAT_KEYS = { "urlList", "urlMap", "urlContact", "urlTowards", "urlMapSel",
			"urlClickTw", "urlClickFb", "urlPhotos", "urlMenus", "urlProducts", "urlBios", "urlEvents", "urlVideos" };

	private static final Map<String, String> FUEL = Map.of("u", "Unleaded_Price", "m", "MidGrade_Price", "p",
			"Premium_Price", "d", "Diesel_Price");

	/** Types of the add-place form mapped to the app's categories. */
	private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("restaurant", "restaurant"),
			Map.entry("bar", "bar"), Map.entry("cafe", "coffee"), Map.entry("bank", "bank"),
			Map.entry("gas_station", "gasstation"), Map.entry("hospital", "hospital"), Map.entry("lodging", "hotel"),
			Map.entry("parking", "parking"), Map.entry("pharmacy", "pharmacy"),
			Map.entry("grocery_or_supermarket", "supermarket"), Map.entry("taxi_stand", "taxi"),
			Map.entry("movie_theater", "movie"));

	private Places() {
	}

	// ---- helpers ----

	/** "US" or "DE" for a point inside their rough boxes, else null. */
	static String country(double lat, double lon) {
		if ((lat >= 24.4 && lat <= 49.5 && lon >= -125 && lon <= -66.9) || (lat >= 51 && lat <= 71.5 && lon >= -170 && lon <= -129.9)
				|| (lat >= 18.8 && lat <= 22.3 && lon >= -160.3 && lon <= -154.7)) {
			return "US";
		}
		if (lat >= 47.2 && lat <= 55.1 && lon >= 5.8 && lon <= 15.1) {
			return "DE";
		}
		return null;
	}

	/** False when a two-letter country parameter or the lat/lon point lies outside US and DE. */
	static boolean served(Req r) {
		String c = r.p("country");
		if (c != null && c.matches("[A-Za-z]{2}") && !c.equalsIgnoreCase("US") && !c.equalsIgnoreCase("DE")) {
			return false;
		}
		return !r.has("lat") || country(r.d("lat"), r.d("lon")) != null;
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static List<JSONObject> all() {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < StubServer.places.length(); i++) {
			list.add(StubServer.places.optJSONObject(i));
		}
		list.addAll(StubServer.added);
		return list;
	}

	static JSONObject byId(String id) {
		for (JSONObject p : all()) {
			if (p.optString("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The objects (with lat and lng) within RADIUS_KM of the request's point, nearest first. */
	static List<JSONObject> near(List<JSONObject> in, Req r) {
		final double lat = r.d("lat"), lon = r.d("lon");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : in) {
			if (km(lat, lon, o.optDouble("lat"), o.optDouble("lng")) <= RADIUS_KM) {
				out.add(o);
			}
		}
		out.sort(Comparator.comparingDouble(o -> km(lat, lon, o.optDouble("lat"), o.optDouble("lng"))));
		return out;
	}

	/** The city of the nearest place in the data, or "" when none is within RADIUS_KM. */
	static String cityAt(double lat, double lon) {
		String city = "";
		double best = RADIUS_KM;
		for (int i = 0; i < StubServer.places.length(); i++) {
			JSONObject p = StubServer.places.optJSONObject(i);
			double d = km(lat, lon, p.optDouble("lat"), p.optDouble("lng"));
			if (d <= best) {
				best = d;
				city = p.optString("city");
			}
		}
		return city;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/**
	 * The place with this PID; else one whose phone is among phones (comma separated); else the
	 * nearest with this title (case ignored) within 1 km of the request's point.
	 */
	static JSONObject find(String pid, String phones, String title, Req r) {
		List<JSONObject> all = all();
		for (JSONObject p : all) {
			if (pid != null && !pid.isEmpty() && pid.equals(p.optString("PID"))) {
				return p;
			}
		}
		Set<String> wanted = new HashSet<>();
		for (String ph : (phones == null ? "" : phones).split(",")) {
			if (!digits(ph).isEmpty()) {
				wanted.add(digits(ph));
			}
		}
		for (JSONObject p : all) {
			JSONArray contacts = p.optJSONArray("contactInfo");
			for (int i = 0; contacts != null && i < contacts.length(); i++) {
				JSONObject c = contacts.optJSONObject(i);
				if ("P".equals(c.optString("Type")) && wanted.contains(digits(c.optString("Attribute")))) {
					return p;
				}
			}
		}
		for (JSONObject p : near(all, r)) {
			if (title != null && p.optString("titleNoFormatting").equalsIgnoreCase(title.trim())
					&& km(r.d("lat"), r.d("lon"), p.optDouble("lat"), p.optDouble("lng")) <= 1) {
				return p;
			}
		}
		return null;
	}

	/** Trace links for one item; /stat/<kind> counts their hits. */
	static JSONObject venueStats(String id) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : STAT_KEYS) {
			o.put(k, "{host}/stat/" + k.substring(3).toLowerCase(Locale.ROOT) + "?id=" + id);
		}
		return o;
	}

	static JSONObject stats(String src) throws Exception {
		JSONObject o = new JSONObject();
		o.put("statListUrl", "{host}/stat/list?src=" + src);
		o.put("statMapUrl", "{host}/stat/map?src=" + src);
		o.put("statRankUrl", "{host}/stat/rank?src=" + src);
		return o;
	}

	/** A place as the app reads it: every public field plus trace links. */
	static JSONObject full(JSONObject place) throws Exception {
		JSONObject o = StubServer.copy(place);
		String id = place.optString("id");
		for (String k : INTERNAL) {
			o.remove(k);
		}
		o.put("statUrl", "{host}/stat/item?id=" + id);
		o.put("venueStats", venueStats(id));
		JSONArray contacts = o.optJSONArray("contactInfo");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			contacts.optJSONObject(i).put("statUrl", "{host}/stat/contact?id=" + id + "&n=" + i);
		}
		return o;
	}

	/** A list row: the place without its detail fields, plus the detailUrl that answers them. */
	static JSONObject summary(JSONObject place) throws Exception {
		JSONObject o = full(place);
		for (String k : DETAIL) {
			o.remove(k);
		}
		o.put("detailUrl", "{host}/v1/detail/" + place.optString("id"));
		return o;
	}

	/** Pages items by skip and limit; hasMore, stats and attribution1 come with every page. */
	static Reply page(Req r, List<JSONObject> items, int defLimit, boolean nextUrl, String attribution) throws Exception {
		int skip = Math.max(0, r.i("skip", 0));
		int limit = r.i("limit", defLimit) > 0 ? r.i("limit", defLimit) : defLimit;
		JSONArray result = new JSONArray();
		for (int i = skip; i < Math.min(items.size(), skip + limit); i++) {
			result.put(items.get(i));
		}
		JSONObject o = StubServer.envelope(result);
		boolean more = skip + limit < items.size();
		o.put("hasMore", more);
		if (more && nextUrl) {
			// No scheme: the app puts its own in front.
			o.put("nextPageUrl", r.host + r.rawPath + "?" + withParam(r.rawQuery, "skip", String.valueOf(skip + limit)));
		}
		o.put("stats", stats(r.rawPath.substring(1).replace('/', '-')));
		o.put("attribution1", attribution);
		return StubServer.json(r, 200, o);
	}

	private static String withParam(String rawQuery, String key, String value) {
		StringBuilder b = new StringBuilder();
		boolean found = false;
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			if (pair.startsWith(key + "=")) {
				pair = key + "=" + value;
				found = true;
			}
			b.append(b.length() > 0 ? "&" : "").append(pair);
		}
		if (!found) {
			b.append(b.length() > 0 ? "&" : "").append(key).append('=').append(value);
		}
		return b.toString();
	}

	// ---- endpoints ----

	/** /v3/categorysearch/{query} and /v3/freesearch/{text}?lat&lon&skip&limit. */
	static Reply search(Req r, String query, boolean free) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		String text = query.trim().toLowerCase(Locale.ROOT);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject p : all()) {
			String cat = p.optString("cat");
			boolean match = free ? (p.optString("titleNoFormatting").toLowerCase(Locale.ROOT).contains(text)
					|| (!cat.isEmpty() && cat.contains(text)) || p.optString("tradename").toLowerCase(Locale.ROOT).contains(text))
					: query.equals(cat) || ("movies".equals(query) && "movie".equals(cat))
							|| ("deals".equals(query) && p.has("specialOffer"));
			if (match) {
				hits.add(p);
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject p : near(hits, r)) {
			rows.add(summary(p));
		}
		return page(r, rows, 8, true, "Place listings: stand-in data set");
	}

	/** /v1/detail/{id}: the detail fields of a place, or the full block of a US deal. */
	static Reply detail(Req r, String id) throws Exception {
		JSONObject place = byId(id);
		if (place != null) {
			JSONObject f = full(place), d = new JSONObject();
			for (String k : new ArrayList<>(keys(f))) {
				if (DETAIL.contains(k) || k.equals("contactInfo") || k.equals("statUrl")) {
					d.put(k, f.get(k));
				}
			}
			return StubServer.ok(r, d);
		}
		for (int i = 0; i < StubServer.deals.length(); i++) {
			JSONObject deal = StubServer.deals.optJSONObject(i);
			if (deal.optString("id").equals(id)) {
				JSONObject d = new JSONObject();
				JSONObject g = dealItem(deal).optJSONObject("groupon");
				g.put("highlightsHtml", deal.optString("highlights"));
				d.put("groupon", g);
				return StubServer.ok(r, d);
			}
		}
		return StubServer.none(r);
	}

	static List<String> keys(JSONObject o) {
		List<String> list = new ArrayList<>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
			list.add(it.next());
		}
		return list;
	}

	/** /v2/cinema?lat&lon&country&skip&limit: cinemas with a house_id, nearest first. */
	static Reply cinemas(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject p : near(cinemaPlaces(), r)) {
			rows.add(summary(p));
		}
		return page(r, rows, 8, false, "Cinema listings: stand-in data set");
	}

	static List<JSONObject> cinemaPlaces() {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : all()) {
			if ("movie".equals(p.optString("cat")) && p.optJSONObject("westworldmedia") != null) {
				list.add(p);
			}
		}
		return list;
	}

	/** /v2/search?lat&lon&filter=u|m|p|d|n: fuel stations, cheapest first for a fuel type. */
	static Reply fuel(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		List<JSONObject> stations = new ArrayList<>();
		for (JSONObject p : all()) {
			if ("gasstation".equals(p.optString("cat")) && p.optJSONObject("opis") != null) {
				stations.add(p);
			}
		}
		stations = near(stations, r);
		final String key = FUEL.get(r.p("filter"));
		if (key != null) {
			stations.removeIf(p -> p.optJSONObject("opis").optString(key).isEmpty());
			stations.sort(Comparator.comparingDouble(p -> Double.parseDouble(p.optJSONObject("opis").optString(key))));
		}
		JSONArray result = new JSONArray();
		for (JSONObject p : stations) {
			result.put(full(p));
		}
		JSONObject o = StubServer.envelope(result);
		o.put("stats", stats("fuel"));
		o.put("attribution1", "Fuel prices: stand-in data set");
		return StubServer.json(r, 200, o);
	}

	/**
	 * /v3/getnearby?[available=1&]lat&lon&startdate&nights&guests&stars&sort&lang. A hotel is
	 * available when the guests fit and no night of the stay is booked (a booked entry is a date
	 * yyyy-MM-dd or a weekday such as "sat"). Price: nightly rate x nights, plus a quarter of the
	 * rate per extra guest.
	 */
	static Reply hotels(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		LocalDate start;
		try {
			start = LocalDate.parse(r.p("startdate"));
		} catch (RuntimeException e) {
			start = LocalDate.now();
		}
		int nights = Math.max(1, r.i("nights", 1)), guests = Math.max(1, r.i("guests", 1));
		Set<Integer> stars = new HashSet<>();
		for (String s : r.p("stars", "").split(",")) {
			try {
				stars.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				// not a star level
			}
		}
		boolean onlyAvailable = "1".equals(r.p("available"));
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject p : near(all(), r)) {
			JSONObject h = p.optJSONObject("hotel");
			if (h == null || (!stars.isEmpty() && !stars.contains(h.optInt("stars")))) {
				continue;
			}
			boolean available = guests <= h.optInt("maxGuests", 1) && free(h.optJSONArray("booked"), start, nights);
			if (onlyAvailable && !available) {
				continue;
			}
			JSONObject row = full(p);
			row.put("bookingcom", booking(p.optString("id"), h));
			if (available) {
				JSONObject prices = new JSONObject();
				prices.put("min_total_price", (int) Math.round(h.optDouble("rate") * nights * (1 + 0.25 * (guests - 1))));
				row.put("bookingcom_availableprices", prices);
			}
			rows.add(row);
		}
		String sort = r.p("sort", "s");
		if ("s".equals(sort)) {
			rows.sort(Comparator.comparingInt(o -> -o.optJSONObject("bookingcom").optInt("public_ranking")));
		} else if ("p".equals(sort)) {
			rows.sort(Comparator.comparingInt(o -> o.has("bookingcom_availableprices")
					? o.optJSONObject("bookingcom_availableprices").optInt("min_total_price") : Integer.MAX_VALUE));
		}
		JSONObject o = StubServer.envelope(new JSONArray(rows));
		o.put("stats", stats("hotels"));
		o.put("attribution1", "Hotel rates: stand-in data set");
		return StubServer.json(r, 200, o);
	}

	private static boolean free(JSONArray booked, LocalDate start, int nights) {
		for (int n = 0; n < nights; n++) {
			LocalDate day = start.plusDays(n);
			String weekday = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT);
			for (int i = 0; booked != null && i < booked.length(); i++) {
				if (booked.optString(i).equals(weekday) || booked.optString(i).equals(day.toString())) {
					return false;
				}
			}
		}
		return true;
	}

	private static JSONObject booking(String id, JSONObject h) throws Exception {
		JSONObject b = new JSONObject();
		b.put("currencycode", h.optString("currency"));
		b.put("review_score", h.optDouble("score"));
		b.put("class", h.optInt("stars"));
		b.put("class_is_estimated", h.optInt("estimated", 0));
		b.put("public_ranking", h.optInt("ranking"));
		JSONObject facilities = new JSONObject();
		facilities.put("freewifi", h.optInt("wifi"));
		facilities.put("park", h.optInt("park"));
		facilities.put("ids", h.optJSONArray("facilities"));
		b.put("facilities", facilities);
		b.put("hotel_id", h.optString("hotel_id"));
		b.put("desc", h.optString("desc"));
		b.put("photo_url", "{host}/img/" + id + ".png");
		b.put("review_nr", h.optInt("reviews"));
		JSONArray photos = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			photos.put(new JSONObject().put("url", "{host}/img/" + id + "-room-" + i + ".png"));
		}
		b.put("photos", photos);
		return b;
	}

	/** The offers of offers.json as rows: the full place plus its telegate block. */
	private static List<JSONObject> offerRows(String category) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < StubServer.offers.length(); i++) {
			JSONObject offer = StubServer.offers.optJSONObject(i);
			JSONObject place = byId(offer.optString("place"));
			if (place == null || (category != null && !category.equals(place.optString("cat")))) {
				continue;
			}
			JSONObject t = new JSONObject();
			t.put("offerId", offer.optString("offerId"));
			t.put("offerText", offer.optString("offerText"));
			t.put("optionDiscount", offer.optString("optionDiscount"));
			t.put("discount", offer.optDouble("discount"));
			t.put("endTimeUt", LocalDate.now().plusDays(offer.optInt("days")).atTime(23, 59, 59)
					.atZone(ZoneId.systemDefault()).toEpochSecond());
			t.put("redeemRadius", offer.optInt("redeemRadius"));
			JSONObject row = full(place);
			row.put("telegate", t);
			rows.add(row);
		}
		return rows;
	}

	/** /v2/offerlist?lat&lon&skip&limit: German offers, nearest first. */
	static Reply offers(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		return page(r, near(offerRows(null), r), 8, false, "Offers: stand-in data set");
	}

	/**
	 * /v2/resultlist?lat&lon&category: the nearest offer, of that category when there is one; with
	 * no offer near, the nearest place of the category, without one.
	 */
	static Reply offerBanner(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		List<JSONObject> rows = near(offerRows(r.p("category")), r);
		if (rows.isEmpty()) {
			rows = near(offerRows(null), r);
		}
		if (rows.isEmpty()) {
			for (JSONObject p : all()) {
				if (p.optString("cat").equals(r.p("category"))) {
					rows.add(full(p));
				}
			}
			rows = near(rows, r);
		}
		JSONArray result = new JSONArray();
		if (!rows.isEmpty()) {
			result.put(rows.get(0));
		}
		return StubServer.ok(r, result);
	}

	/** /v1/detail, /v1/redeem, /v1/redeemfalse ?lat&lon&offerid: counted per offer. */
	static Reply trace(Req r, String kind) throws Exception {
		StubServer.increment(kind + ":" + r.p("offerid", ""));
		return StubServer.ok(r, new JSONObject());
	}

	static JSONObject dealItem(JSONObject deal) throws Exception {
		String id = deal.optString("id");
		JSONObject o = new JSONObject();
		o.put("titleNoFormatting", deal.optString("merchant"));
		o.put("streetAddress", deal.optString("streetAddress"));
		o.put("city", cityAt(deal.optDouble("lat"), deal.optDouble("lng")));
		o.put("lat", deal.optDouble("lat"));
		o.put("lng", deal.optDouble("lng"));
		o.put("detailUrl", "{host}/v1/detail/" + id);
		o.put("statUrl", "{host}/stat/item?id=" + id);
		o.put("venueStats", venueStats(id));
		JSONObject g = new JSONObject();
		g.put("announcementTitle", deal.optString("title"));
		g.put("formattedAmount", deal.optString("amount"));
		g.put("dealUrl", "{host}/web/deal-" + id);
		o.put("groupon", g);
		return o;
	}

	/** /v1/search?lat&lon&skip: US deals in pages of 16, nearest first. */
	static Reply deals(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < StubServer.deals.length(); i++) {
			rows.add(dealItem(StubServer.deals.optJSONObject(i)));
		}
		return page(r, near(rows, r), 16, false, "Deals: stand-in data set");
	}

	/** /v1/report/add_venue?lat&lon&country: a form that sends /v1/addplace. */
	static Reply addVenuePage(Req r) {
		StringBuilder types = new StringBuilder();
		for (String t : new java.util.TreeSet<>(TYPES.keySet())) {
			types.append("<option>").append(t).append("</option>");
		}
		String form = "<p>Add a business near " + StubServer.esc(r.p("lat", "")) + ", " + StubServer.esc(r.p("lon", ""))
				+ " (" + StubServer.esc(r.p("country", "")) + ").</p><form action=\"/v1/addplace\" method=\"get\">"
				+ "<input type=\"hidden\" name=\"lat\" value=\"" + StubServer.esc(r.p("lat", "")) + "\">"
				+ "<input type=\"hidden\" name=\"lon\" value=\"" + StubServer.esc(r.p("lon", "")) + "\">"
				+ "<input type=\"hidden\" name=\"accuracy\" value=\"1000.0\"><input type=\"hidden\" name=\"language\" value=\"en\">"
				+ "<label>Name <input name=\"name\"></label> <select name=\"types\">" + types
				+ "</select> <button type=\"submit\">Add</button></form>";
		return StubServer.html("Add your business", form);
	}

	/** /v1/addplace?lat&lon&name&accuracy&language&types: stores the place for later searches. */
	static synchronized Reply addPlace(Req r) throws Exception {
		if (!served(r)) {
			return StubServer.unsupported(r);
		}
		String name = r.p("name", "").trim();
		if (name.isEmpty() || Double.isNaN(r.d("lat")) || Double.isNaN(r.d("lon"))) {
			JSONObject o = new JSONObject();
			o.put("status", 400);
			o.put("result", new JSONObject().put("status", 400).put("message", "name, lat and lon are required"));
			return StubServer.json(r, 400, o);
		}
		String id = "added-" + (StubServer.added.size() + 1);
		JSONObject p = new JSONObject();
		p.put("id", id);
		String cat = TYPES.get(r.p("types", ""));
		if (cat != null) {
			p.put("cat", cat);
		}
		p.put("titleNoFormatting", name);
		p.put("streetAddress", "");
		p.put("city", cityAt(r.d("lat"), r.d("lon")));
		p.put("lat", r.d("lat"));
		p.put("lng", r.d("lon"));
		p.put("PID", "ADD-" + (StubServer.added.size() + 1));
		p.put("contactInfo", new JSONArray());
		JSONObject form = new JSONObject().put("types", r.p("types", "")).put("language", r.p("language", ""));
		if (!Double.isNaN(r.d("accuracy"))) {
			form.put("accuracy", r.d("accuracy"));
		}
		p.put("added", form);
		StubServer.added.add(p);
		return StubServer.ok(r, new JSONObject().put("status", 200).put("id", id));
	}
}
