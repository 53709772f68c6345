/*
 * Shows a cinema's week of showtimes as seven day tabs inside the place detail list. The
 * constructor builds a schedule request URL from the item's "westworldmedia" house id and, if it
 * can, starts an async fetch whose reply arrives in onTaskCompleted, which passes the first result
 * object to updateCinema to rebuild the single tab-host row. Each day tab lists screenings joined
 * to movie data by movie_id, and currentTab carries the selected day across changes and rebuilds.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageCinema implements OnTaskCompleted {

	private static final String TAG = "DetailPageCinema";

	/**
	 * Static, so every constructor overwrites it and all instances inflate with the most recently
	 * passed inflater.
	 */
	private static LayoutInflater mInflater;

	private final Activity context;
	private final AQuery aq;
	private final ViewAdapter cinemaAdapter;
	private final MergeAdapter mergeAdapter;
	private final JSONObject jitem;
	private final String country;
	private final Resources resources;
	private CustomAsyncTaskV3 customAsyncTask;

	/**
	 * Index 0 to 6 of the selected day tab; the tab listener updates it and each rebuild reapplies
	 * it.
	 */
	private int currentTab;
	private static final int animationDuration = 150;

	/**
	 * @param activity
	 *            context
	 * @param country
	 *            country code, "US" when null
	 */
	public DetailPageCinema(Activity activity, JSONObject jObj,
			MergeAdapter mAdapter, AQuery aq, LayoutInflater layoutInflater,
			Resources res, String country) {
		this(activity, jObj, mAdapter, aq, 0, layoutInflater, res, country);
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public DetailPageCinema(Activity activity, JSONObject jObj,
			MergeAdapter mAdapter, AQuery aq, int currentTab,
			LayoutInflater layoutInflater, Resources res, String country) {
		this.currentTab = currentTab;
		this.jitem = jObj;
		this.context = activity;
		mInflater = layoutInflater;
		mergeAdapter = mAdapter;
		this.aq = aq;
		this.resources = res;
		this.country = (country == null) ? "US" : country;

		cinemaAdapter = new ViewAdapter(activity);

		// Results are delivered later through onTaskCompleted; with no "westworldmedia" object
		// getQuery returns null and no fetch starts.
		String uri = getQuery();

		if (uri != null) {
			this.customAsyncTask = new CustomAsyncTaskV3(this);
			this.customAsyncTask.start(uri);
		}
		mAdapter.addAdapter(cinemaAdapter);
	}

	/**
	 * Expects "schedule" as an array of per-day arrays and "movies" as an object keyed by movie
	 * id; if either is missing, the section is left empty and only the notifications run.
	 */
	public void updateCinema(JSONObject json) {
		cinemaAdapter.removeAllViews();

		JSONArray schedule = json.optJSONArray("schedule");
		JSONObject movies = json.optJSONObject("movies");

		if (schedule == null || movies == null) {
			finishUpdate();
			return;
		}
		final View cinema = mInflater.inflate(R.layout.detail_cinema, null);

		final TabHost mTabHost = (TabHost) cinema.findViewById(R.id.tabhost);
		mTabHost.setup();

		// One vertical list per day, captured both by its tab's content factory and by the change
		// listener's animations.
		final LinearLayout[] dayLists = new LinearLayout[7];
		dayLists[0] = new LinearLayout(context);
		dayLists[1] = new LinearLayout(context);
		dayLists[2] = new LinearLayout(context);
		dayLists[3] = new LinearLayout(context);
		dayLists[4] = new LinearLayout(context);
		dayLists[5] = new LinearLayout(context);
		dayLists[6] = new LinearLayout(context);

		SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
		Date date = new Date();
		// The label date moves one day forward after each tab, so tab i shows the abbreviated
		// weekday i days ahead, e.g. on a Friday tab 1 reads Sat and tab 6 reads Thu.
		for (int i = 0; i < 7; i++) {
			setupCinemaList(i, dayLists[i], movies, schedule);

			if (i == 0) {
				// Tab tags are the indexes as strings, which the listener parses back into
				// positions.
				setupTab(mTabHost, dayLists[i], resources.getString(R.string.today), i);
			} else {
				setupTab(mTabHost, dayLists[i], capitalizeFirstLetter(sdf.format(date)), i);
			}
			date.setTime(date.getTime() + 24 * 60 * 60 * 1000);

		}
		mTabHost.getTabWidget().setDividerDrawable(null);
		// Restores the tab chosen before a rebuild; it is set before the listener is attached, so
		// no switch animation runs.
		mTabHost.setCurrentTab(currentTab);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Animation in;
				Animation out;
				int newTab = Integer.parseInt(tabId);
				if (currentTab < newTab) {
					out = AnimationUtils.loadAnimation(context,
							R.anim.slide_out_left);
					in = AnimationUtils.loadAnimation(context,
							R.anim.slide_in_right);
				} else {
					out = AnimationUtils.loadAnimation(context,
							R.anim.slide_out_right);
					in = AnimationUtils.loadAnimation(context,
							R.anim.slide_in_left);
				}
				// The incoming list waits one duration so it starts as the outgoing one ends, 150
				// ms each and 300 ms in total.
				in.setStartOffset(animationDuration);
				in.setDuration(animationDuration);
				out.setDuration(animationDuration);

				// first pass animates the old tab out, second pass animates the new tab in
				for (int i = 0; i < 2; i++) {
					switch (currentTab) {
					case 0:
						dayLists[0].startAnimation(out);
						break;
					case 1:
						dayLists[1].startAnimation(out);
						break;
					case 2:
						dayLists[2].startAnimation(out);
						break;
					case 3:
						dayLists[3].startAnimation(out);
						break;
					case 4:
						dayLists[4].startAnimation(out);
						break;
					case 5:
						dayLists[5].startAnimation(out);
						break;
					case 6:
						dayLists[6].startAnimation(out);
						break;
					}
					currentTab = newTab;
					out = in;
				}

			}
		});

		cinemaAdapter.addView(cinema);
		finishUpdate();
	}

	private void finishUpdate() {
		cinemaAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills ll with one row per screening of day tabId, separated by 1 dp dividers except after
	 * the last array index, or with a single "no showtime" label when that day's array is missing
	 * or empty.
	 */
	private void setupCinemaList(int tabId, LinearLayout ll,
			JSONObject movies, final JSONArray schedule) {
		final JSONArray todayArray = schedule.optJSONArray(tabId);
		TextView tv;
		View line;

		ll.setOrientation(LinearLayout.VERTICAL);

		if (todayArray == null || todayArray.length() == 0) {
			tv = new TextView(context);
			tv.setText(resources.getString(R.string.noshowtime));
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (70 * Consts.SCALE + 0.5f)));
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(ContextCompat.getColor(context,R.color.aroundme_blue_text));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(0, (int)(10*Consts.SCALE + 0.5f), 0, (int)(10*Consts.SCALE + 0.5f));
			ll.addView(tv);
			return;
		}

		View vCinemaItem;
		ImageView photo;
		JSONArray actors;
		String actorNames;
		JSONArray showtime;
		String showtimes;
		String[] splitTime;
		Calendar c;
		DateFormat timeFormat;

		for (int index = 0, size = todayArray.length(); index < size; index++) {
			JSONObject screening = todayArray.optJSONObject(index);
			if (screening == null) {
				continue;
			}
			vCinemaItem = mInflater.inflate(
					R.layout.detail_list_item_cinema, null);

			String movieId = screening.optString("movie_id");
			showtime = screening.optJSONArray("showtime");

			// A screening is skipped when its movie id is not in "movies", when the movie has no
			// actors array or when the screening has no showtime array.
			final JSONObject jMovieItem = movies.optJSONObject(movieId);
			if (jMovieItem == null) {
				continue;
			}
			actors = jMovieItem.optJSONArray("actors");
			if (actors == null || showtime == null) {
				continue;
			}

			TextView movieTitle = (TextView) vCinemaItem
					.findViewById(R.id.text_detail_cinema_title);
			final TextView actorsText = (TextView) vCinemaItem
					.findViewById(R.id.text_detail_cinema_actors);
			tv = (TextView) vCinemaItem
					.findViewById(R.id.text_detail_cinema_showtime);
			photo = (ImageView) vCinemaItem
					.findViewById(R.id.image_detail_cinema_photo);

			String title = jMovieItem.optString("title");
			// optString gives the literal "null" for JSON null values, so both empty and "null"
			// titles keep the layout's default text.
			if (title.length() > 0 && !"null".equals(title)) {
				movieTitle.setText(title);
			}

			// Builds ", A, B" and substring(2) gives "A, B"; the list is shown only when the first
			// actor is non-empty and not "null".
			actorNames = "";
			for (int i = 0; i < actors.length(); i++) {
				actorNames += ", " + actors.optString(i);
			}
			if ((actors.optString(0).length() > 0)
					&& !("null".equals(actors.optString(0)))) {
				actorsText.setText(actorNames.substring(2));
			}

			c = Calendar.getInstance();

			showtimes = "";
			// The device's 12- or 24-hour setting decides the format, e.g. "19:30" becomes "7:30
			// PM" or "19:30".
			timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			for (int i = 0; i < showtime.length(); i++) {

				// Only values with exactly one colon are used; each sets hour and minute on
				// today's date before formatting.
				splitTime = showtime.optString(i).split(":");
				if (splitTime.length == 2) {
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitTime[0]));
					c.set(Calendar.MINUTE, Integer.parseInt(splitTime[1]));

					// non-breaking spaces keep each time on one line
					showtimes += ", " + timeFormat.format(c.getTime())
							.replace(" ", "\u00A0");

				}
			}

			// Same guard as for actors: showtimes appear only when the first raw entry is
			// non-empty and not "null".
			if ((showtime.optString(0).length() > 0)
					&& !("null".equals(showtime.optString(0)))) {
				tv.setText(showtimes.substring(2));
			}

			JSONArray photos = jMovieItem.optJSONArray("photos");

			if (photos != null) {
				aq.id(photo)
						.image(photos.optString(0), true, true, 0,
								R.drawable.movieplaceholder, null,
								android.R.anim.fade_in);
			}

			ll.addView(vCinemaItem);

			vCinemaItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the movie JSON, the actor text as displayed, and the place title as
					// the back label.
					Intent i = new Intent(context, DetailCinemaItem.class);
					i.putExtra("MovieItem", jMovieItem.toString());
					i.putExtra("Actors", actorsText.getText());
					i.putExtra("Back",
							jitem.optString("titleNoFormatting"));
					context.startActivityForResult(i, Consts.CINEMA_PAGE);
					context.overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				}
			});

            if(index != (size - 1)) {
                line = new View(context);
                line.setBackgroundResource(R.color.gray_divier);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (Consts.SCALE * 1.0F + 0.5f)));
                ll.addView(line);
            }
		}

	}

	private void setupTab(final TabHost mTabHost, final LinearLayout ll,
			String text, int tab) {

		final View view = createTabView(text);
		mTabHost.addTab(mTabHost.newTabSpec("" + tab).setIndicator(view)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return ll;
					}
				}));
	}

	private View createTabView(String text) {
		final View view = mInflater.inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Returns null when the item has no "westworldmedia" object or the URI cannot be built, so no
	 * request is made.
	 */
	private String getQuery(){
		JSONObject westworldmedia = jitem.optJSONObject("westworldmedia");
		if (westworldmedia == null) {
			return null;
		}
		final String house_id = westworldmedia.optString("house_id");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		final String date = sdf.format(new Date());

		// Only the scheme and authority of the cinema URL preference are used, and the path is
		// always /v2/schedule; an unparsable preference falls back to https and the default
		// schedule host.
		final String pref_url = PrefsUtils.getStringFromPreference(
				R.string.pref_Cinema_key, context,
				R.string.pref_Cinema_def);

		URI uri_pref = null;
		try {
			uri_pref = new URI(pref_url);
		} catch (Exception e) {
			Consts.LogE(TAG, "URI exception: " + e.getMessage());
		}

		final String scheme, authority;

		if (uri_pref == null) {
			scheme = "https";
			authority = "schedule-api.example";
		} else {
			scheme = uri_pref.getScheme();
			authority = uri_pref.getAuthority();
		}





		// The date is today in US-locale yyyyMMdd form, and country is "US" when the constructor
		// got null.
		final String query = "house_id=" + house_id + "&date=" + date
				+ "&country=" + country
				+ "&amii=" + AroundMeApplication.getInstance().getExtraParam();
		final String path = "/v2/schedule";




		URI uri = null;
		try {
			uri = new URI(
					scheme,
					authority,
					path,
					query, "");
		} catch (URISyntaxException e) {
			return null;
		}



		return uri.toASCIIString();
	}

	/**
	 * Expects a non-empty string and uppercases only its first character with the default locale,
	 * e.g. "mon" becomes "Mon".
	 */
	private String capitalizeFirstLetter(String original) {
		return original.substring(0, 1).toUpperCase(Locale.getDefault())
				+ original.substring(1);
	}

	/**
	 * errorCode is not read; a null result, a missing or empty "result" array, or a first entry
	 * without "movies" leaves the current section unchanged.
	 */
	@Override
	public void onTaskCompleted(JSONObject result, Consts.ErrorCode errorCode) {
		if (result == null) {
			return;
		}
		JSONArray responseArray = result.optJSONArray("result");
		if (responseArray == null || responseArray.length() == 0) {
			return;
		}
		JSONObject json = responseArray.optJSONObject(0);
		if (json.has("movies")) {
			updateCinema(json);
		}
	}


	/**
	 * Cancels the schedule fetch started by the constructor, and does nothing when none was
	 * started.
	 */
	public void stopCurrentTask() {
		if (customAsyncTask != null) {
			customAsyncTask.cancel();
		}
	}
}
