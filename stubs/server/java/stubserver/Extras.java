/*
 * Part of the stand-in server (see StubServer): the backends beside the place search. Films,
 * cinema schedules and the film match, the weather forecast (computed from date and place), tips,
 * restaurant menus, reviews, vendor lists, remote settings and the remote message, computed from
 * films.json, weather.json, tips.json, menus.json, reviews.json, lists.json and message.json.
 */
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * Answers the app's film, cinema, weather, tip, menu, review, list, settings and message requests
 * from the bundled JSON data and from values computed here, not from live listings, forecasts or
 * reviews. Each handler reads its query through Req and builds its answer with StubServer helpers,
 * and several rely on Places to find places and check regions. Day-based answers such as
 * showtimes, forecasts and event times are worked out from today's date, so the same request gives
 * different results on different days.
 */
final class Extras {

	/** Film keys only the server reads. */
	private static final String[] FILM_INTERNAL = { "plays", "opensIn", "matinee", "critics", "audience", "vote",
			"votes", "consensus" };

	private static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

	private Extras() {
	}

	private static LocalDate date(Req r) {
		try {
			return LocalDate.parse(r.p("date"), DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) {
			return LocalDate.now();
		}
	}

	static String slug(String s) {
		return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	// ---- cinema ----

	/**
	 * Showtimes of a film in a cinema on a day: none before the film opens (opensIn days from
	 * today), the matinee added on weekends, and the last show dropped on Mondays.
	 */
	static List<String> times(JSONObject film, String house, LocalDate day) {
		List<String> t = new ArrayList<>();
		JSONArray plays = film.optJSONObject("plays").optJSONArray(house);
		if (plays == null || ChronoUnit.DAYS.between(LocalDate.now(), day) < film.optInt("opensIn")) {
			return t;
		}
		DayOfWeek w = day.getDayOfWeek();
		if (film.has("matinee") && (w == DayOfWeek.SATURDAY || w == DayOfWeek.SUNDAY)) {
			t.add(film.optString("matinee"));
		}
		for (int i = 0; i < plays.length(); i++) {
			t.add(plays.optString(i));
		}
		if (w == DayOfWeek.MONDAY && plays.length() > 1) {
			t.remove(t.size() - 1);
		}
		return t;
	}

	static String house(JSONObject cinema) {
		return cinema.optJSONObject("westworldmedia").optString("house_id");
	}

	/** A film as the app reads it. */
	static JSONObject movie(JSONObject film) throws Exception {
		JSONObject m = StubServer.copy(film);
		for (String k : FILM_INTERNAL) {
			m.remove(k);
		}
		String id = film.optString("id");
		m.put("photos", new JSONArray().put("{host}/img/film-" + id + ".png"));
		m.put("trailer", "{host}/web/trailer-" + id);
		m.put("website", "{host}/web/film-" + id);
		m.put("venueStats", Places.venueStats(id));
		return m;
	}

	/** /v2/movie?lat&lon&country&date: films playing that day in cinemas nearby, by title. */
	static Reply films(Req r) throws Exception {
		if (!Places.served(r)) {
			return StubServer.unsupported(r);
		}
		LocalDate day = date(r);
		List<JSONObject> cinemas = Places.near(Places.cinemaPlaces(), r);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = 0; i < StubServer.films.length(); i++) {
			JSONObject film = StubServer.films.optJSONObject(i);
			JSONArray theaters = new JSONArray();
			for (JSONObject c : cinemas) {
				if (!times(film, house(c), day).isEmpty()) {
					theaters.put(Places.full(c));
				}
			}
			if (theaters.length() > 0) {
				rows.add(movie(film).put("theaters", theaters));
			}
		}
		rows.sort(Comparator.comparing(m -> m.optString("title")));
		JSONObject o = StubServer.envelope(new JSONArray(rows));
		o.put("stats", Places.stats("films"));
		o.put("attribution1", "Film listings: stand-in data set");
		return StubServer.json(r, 200, o);
	}

	/** /v2/schedule?house_id&date&country: seven days of showtimes of one cinema. */
	static Reply schedule(Req r) throws Exception {
		if (!Places.served(r)) {
			return StubServer.unsupported(r);
		}
		String houseId = r.p("house_id", "");
		boolean known = false;
		for (JSONObject c : Places.cinemaPlaces()) {
			known |= house(c).equals(houseId);
		}
		if (!known) {
			return StubServer.none(r);
		}
		LocalDate first = date(r);
		JSONObject movies = new JSONObject();
		JSONArray schedule = new JSONArray();
		for (int d = 0; d < 7; d++) {
			JSONArray day = new JSONArray();
			for (int i = 0; i < StubServer.films.length(); i++) {
				JSONObject film = StubServer.films.optJSONObject(i);
				List<String> t = times(film, houseId, first.plusDays(d));
				if (!t.isEmpty()) {
					day.put(new JSONObject().put("movie_id", film.optString("id")).put("showtime", new JSONArray(t)));
					movies.put(film.optString("id"), movie(film));
				}
			}
			schedule.put(day);
		}
		return StubServer.ok(r, new JSONArray().put(new JSONObject().put("house_id", houseId).put("movies", movies)
				.put("schedule", schedule)));
	}

	/** /v2/match?title&release_year: critics and audience block of a film (by name or title). */
	static Reply match(Req r) throws Exception {
		String title = r.p("title", "").trim(), year = r.p("release_year", "").trim();
		for (int i = 0; i < StubServer.films.length(); i++) {
			JSONObject f = StubServer.films.optJSONObject(i);
			if (!(f.optString("name").equalsIgnoreCase(title) || f.optString("title").equalsIgnoreCase(title))
					|| !f.optString("release").startsWith(year)) {
				continue;
			}
			String id = f.optString("id"), poster = "{host}/img/film-" + id + "-poster.png";
			int critics = f.optInt("critics");
			JSONObject rt = new JSONObject();
			rt.put("images", new JSONArray().put(poster));
			rt.put("criticsconsensus", f.optString("consensus"));
			rt.put("link", new JSONObject().put("alternate", "{host}/web/reviews-" + id));
			rt.put("rating", new JSONObject().put("critics_score", critics)
					.put("critics_rating", critics >= 85 ? "Certified Fresh" : critics >= 60 ? "Fresh" : "Rotten")
					.put("audience_score", f.optInt("audience")));
			rt.put("synopsis", f.optString("synopsis"));
			JSONObject tmdb = new JSONObject();
			tmdb.put("poster_path", new JSONArray().put(poster));
			JSONArray posters = new JSONArray();
			for (int n = 1; n <= 3; n++) {
				posters.put(new JSONObject().put("url", "{host}/img/film-" + id + "-poster-" + n + ".png"));
			}
			tmdb.put("posters", posters);
			tmdb.put("casts", people(f.optJSONArray("actors"), null));
			tmdb.put("crew", people(f.optJSONArray("directors"), "Director"));
			tmdb.put("synopsis", f.optString("synopsis"));
			tmdb.put("rating", new JSONObject().put("vote_average", f.optDouble("vote")).put("vote_count", f.optInt("votes")));
			return StubServer.ok(r, new JSONArray().put(new JSONObject().put("rottentomatoes", rt).put("tmdb", tmdb)));
		}
		return StubServer.none(r);
	}

	private static JSONArray people(JSONArray names, String job) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; names != null && i < names.length(); i++) {
			JSONObject p = new JSONObject().put("name", names.optString(i)).put("img",
					"{host}/img/person-" + slug(names.optString(i)) + ".png");
			a.put(job == null ? p : p.put("job", job));
		}
		return a;
	}

	// ---- weather ----

	/**
	 * /v1/search_forecast?lat&lon&lang&metric=1|0: seven days from today. Temperatures follow a
	 * seasonal curve for the latitude plus day-to-day variation seeded by date and place; the sky
	 * is drawn from the same seed. "notification" holds today's and tomorrow's lines.
	 */
	static Reply weather(Req r) throws Exception {
		if (!Places.served(r) || !r.has("lat")) {
			return StubServer.unsupported(r);
		}
		double lat = r.d("lat"), lon = r.d("lon");
		boolean metric = !"0".equals(r.p("metric"));
		JSONObject words = StubServer.weather.optJSONObject(r.p("lang", "en"));
		if (words == null) {
			words = StubServer.weather.optJSONObject("en");
		}
		JSONArray result = new JSONArray();
		StringBuilder note = new StringBuilder();
		LocalDate today = LocalDate.now();
		for (int d = 0; d < 7; d++) {
			LocalDate day = today.plusDays(d);
			// A forecast service reports predicted weather, but here each day's values are
			// pseudo-random, seeded by the date plus latitude and longitude rounded to tenths, so
			// the same day and place always give the same forecast. The mean is 30 − 0.38·|lat|,
			// plus a seasonal swing of max(1, 0.25·|lat| − 3) times season, plus a random −3..3.
			// At lat 50 on day 200 of the year, season is cos(0) = 1, so the mean is 30 − 19 + 9.5
			// = 20.5, give or take 3. The spread is 3 to 6 on each side of the mean.
			Random rnd = new Random((day.toString() + Math.round(lat * 10) + "," + Math.round(lon * 10)).hashCode());
			double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.25) * Math.signum(lat);
			double mean = 30 - 0.38 * Math.abs(lat) + Math.max(1, 0.25 * Math.abs(lat) - 3) * season + rnd.nextInt(7) - 3;
			int spread = 3 + rnd.nextInt(4);
			long min = Math.round(mean - spread), max = Math.round(mean + spread);
			int sky = rnd.nextInt(100);
			String icon = sky < 35 ? "clear" : sky < 55 ? "partlycloudy" : sky < 70 ? "cloudy"
					: sky < 88 ? (max <= 1 ? "snow" : "rain") : sky < 94 ? (max >= 15 ? "tstorms" : "rain") : "fog";
			String tmin = temp(min, metric), tmax = temp(max, metric), text = words.optString(icon);
			JSONObject item = new JSONObject();
			item.put("date", day.toString());
			item.put("description", text);
			item.put("tempmin", tmin);
			item.put("tempmax", tmax);
			item.put("icon", icon);
			item.put("venueStats", new JSONObject().put("urlList", "{host}/stat/list?id=weather-" + day));
			result.put(item);
			if (d < 2) {
				note.append(words.optString(d == 0 ? "today" : "tomorrow")).append(": ").append(text).append(", ")
						.append(tmin).append(" / ").append(tmax).append('\n');
			}
		}
		JSONObject o = StubServer.envelope(result);
		// The app drops the last two characters and splits the rest on "\n".
		String next = StubServer.notificationNext;
		StubServer.notificationNext = null;
		o.put("notification", next != null ? next : note.append('\n').toString());
		o.put("stats", Places.stats("weather"));
		o.put("attribution1", "Forecast: computed by the stand-in server");
		return StubServer.json(r, 200, o);
	}

	private static String temp(long celsius, boolean metric) {
		return metric ? celsius + "°C" : Math.round(celsius * 9 / 5.0 + 32) + "°F";
	}

	// ---- tips, menus, reviews, lists ----

	/** /v2/match_get_tips_and_reviews/{title}?lat&lon&PID: tips and photos of the place. */
	static Reply tips(Req r, String title) throws Exception {
		JSONObject place = Places.find(r.p("PID"), null, title, r);
		JSONObject entry = place == null ? null : StubServer.tips.optJSONObject(place.optString("id"));
		if (entry == null) {
			return StubServer.none(r);
		}
		String id = place.optString("id");
		JSONArray photos = new JSONArray();
		for (int n = 1; n <= entry.optInt("photos"); n++) {
			photos.put(new JSONObject().put("thumbnail_url", "{host}/img/" + id + "-tip-" + n + "-thumb.png")
					.put("url", "{host}/img/" + id + "-tip-" + n + ".png"));
		}
		JSONArray tips = new JSONArray();
		JSONArray given = entry.optJSONArray("tips");
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject t = StubServer.copy(given.optJSONObject(i));
			t.put("userphoto", "{host}/img/user-" + slug(t.optString("username")) + ".png");
			tips.put(t);
		}
		JSONObject result = new JSONObject().put("photos", photos).put("tips", tips);
		result.put("contactInfo", new JSONArray().put(new JSONObject().put("Type", "u")
				.put("Attribute", "{host}/web/tips-" + id).put("titleText", "All tips and photos")));
		return StubServer.ok(r, result);
	}

	/**
	 * /v4/restaurant?[country][&spid][&phone][&PID]: the menu of the restaurant found by
	 * singlePlatformId, else phone, else PID; prices in the currency of the place's country.
	 */
	static Reply restaurant(Req r) throws Exception {
		if (!Places.served(r)) {
			return StubServer.unsupported(r);
		}
		JSONObject place = null;
		for (JSONObject p : Places.all()) {
			if (place == null && r.has("spid") && r.p("spid").equals(p.optString("singlePlatformId"))) {
				place = p;
			}
		}
		if (place == null) {
			place = Places.find(r.p("PID"), r.p("phone"), null, r);
		}
		JSONObject menu = place == null ? null : StubServer.menus.optJSONObject(place.optString("id"));
		if (menu == null) {
			return StubServer.none(r);
		}
		String id = place.optString("id");
		boolean euro = "DE".equals(Places.country(place.optDouble("lat"), place.optDouble("lng")));
		JSONArray entries = new JSONArray();
		JSONArray sections = menu.optJSONArray("sections");
		for (int s = 0; s < sections.length(); s++) {
			JSONObject sec = sections.optJSONObject(s);
			entries.put(new JSONObject().put("type", "section").put("title", sec.optString("title")).put("desc", sec.optString("desc")));
			JSONArray items = sec.optJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONArray it = items.optJSONArray(i);
				String price = euro ? it.optString(2) + " €" : "$" + it.optString(2);
				entries.put(new JSONObject().put("type", "item").put("title", it.optString(0)).put("desc", it.optString(1))
						.put("prices", new JSONArray().put(new JSONObject().put("price", price))));
			}
		}
		JSONObject extra = new JSONObject();
		extra.put("general", new JSONObject().put("desc", menu.optString("desc")));
		JSONObject hours = menu.optJSONObject("hours");
		if (hours != null) {
			extra.put("hours", hours(hours));
		} else if (place.has("hoursOfOperations")) {
			extra.put("hours", place.optJSONObject("hoursOfOperations"));
		}
		JSONArray photos = new JSONArray();
		for (int n = 1; n <= menu.optInt("photos"); n++) {
			photos.put(new JSONObject().put("url", "{host}/img/" + id + "-dish-" + n + ".png"));
		}
		extra.put("photos", photos);
		extra.put("restaurantMenu", new JSONArray().put(new JSONObject().put("entries", entries)
				.put("secureAttributionImage", "{host}/img/menu-partner.png")
				.put("secureAttributionImageLink", "{host}/web/menu-partner-" + id)
				.put("disclaimer", menu.optString("disclaimer"))));
		return StubServer.ok(r, new JSONArray().put(extra));
	}

	/** {"open":"09:00-15:00","closed":["tue"],"holiday":"..."} as mon..sun {start,end}. */
	private static JSONObject hours(JSONObject compact) throws Exception {
		String[] open = compact.optString("open").split("-");
		JSONArray closed = compact.optJSONArray("closed");
		JSONObject h = new JSONObject();
		for (String day : DAYS) {
			boolean shut = closed != null && closed.toString().contains("\"" + day + "\"");
			h.put(day, shut || open.length < 2 ? new JSONObject() : new JSONObject().put("start", open[0]).put("end", open[1]));
		}
		h.put("holidaySchedule", compact.optString("holiday"));
		return h;
	}

	private static JSONObject review(JSONObject entry) throws Exception {
		String id = entry.optString("id");
		return new JSONObject().put("id", id).put("count", entry.optInt("count")).put("url", "{host}/web/review-" + id)
				.put("review", entry.optString("review")).put("thumbnail_url", "{host}/img/reviewer-" + id + ".png")
				.put("rating", entry.optString("rating"));
	}

	/** /v1/lookup?id&PID: the review summary with that id. */
	static Reply reviewLookup(Req r) throws Exception {
		for (String key : Places.keys(StubServer.reviews)) {
			JSONObject entry = StubServer.reviews.optJSONObject(key);
			if (entry.optString("id").equals(r.p("id"))) {
				return StubServer.ok(r, review(entry));
			}
		}
		return StubServer.none(r);
	}

	/** /v2/search?term&lat&lon&phonearray&PID&country: the review summary of the place found. */
	static Reply reviewSearch(Req r) throws Exception {
		if (!Places.served(r)) {
			return StubServer.unsupported(r);
		}
		JSONObject place = Places.find(r.p("PID"), r.p("phonearray"), r.p("term"), r);
		JSONObject entry = place == null ? null : StubServer.reviews.optJSONObject(place.optString("id"));
		return entry == null ? StubServer.none(r) : StubServer.ok(r, review(entry));
	}

	/**
	 * /getlist?yextId&listId: the groups of one vendor list. Event times given as startsInDays,
	 * startHour and hours become starts_utc and ends_utc (epoch seconds) from today.
	 */
	static Reply vendorList(Req r) throws Exception {
		JSONObject vendor = StubServer.lists.optJSONObject(r.p("yextId", ""));
		JSONArray groups = vendor == null ? null : vendor.optJSONArray(r.p("listId", ""));
		if (groups == null) {
			return StubServer.none(r);
		}
		groups = new JSONArray(groups.toString());
		for (int g = 0; g < groups.length(); g++) {
			JSONArray items = groups.optJSONObject(g).optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject it = items.optJSONObject(i);
				if (it.has("startsInDays")) {
					long start = LocalDate.now().plusDays(it.optInt("startsInDays")).atTime(it.optInt("startHour"), 0)
							.atZone(ZoneId.systemDefault()).toEpochSecond();
					it.put("starts_utc", start);
					it.put("ends_utc", start + it.optInt("hours") * 3600L);
					it.remove("startsInDays");
					it.remove("startHour");
					it.remove("hours");
				}
			}
		}
		return StubServer.ok(r, groups);
	}

	// ---- settings and message ----

	/** /v1/settings?amii: every server preference points at this server; tracing off. */
	static Reply settings(Req r) throws Exception {
		JSONObject result = new JSONObject();
		for (String key : StubServer.PREF_KEYS) {
			result.put(key, r.base);
		}
		result.put("tracePref", false);
		return StubServer.ok(r, result);
	}

	/** /v1/message?lang: the current message in that language (English when missing). */
	static Reply message(Req r) throws Exception {
		JSONObject texts = StubServer.message.optJSONObject("message");
		String text = texts.optString(r.p("lang", "en"), texts.optString("en"));
		return StubServer.ok(r, new JSONObject().put("id", StubServer.message.optString("id")).put("message", text));
	}
}
