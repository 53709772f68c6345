/*
 * Fetches review data for one venue from a remote service and shows it as a section in a shared
 * MergeAdapter. The constructor reads the service host from preferences, builds a request URL with
 * getQuery and starts a CustomAsyncTaskV3. When the task finishes, its callback onTaskCompleted
 * passes the result object to updateTips. Until then the section is empty, and it stays empty when
 * no query could be built or no result comes back. stopCurrentTask lets the owner cancel a request
 * that is still in flight.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageYelp implements OnTaskCompleted {
	private final static String TAG = "DetailPageYelp";
	private final Activity detailActivity;
	private final String titleNoFormatting;
	private final MergeAdapter madapter;
	private final LayoutInflater mInflater;
	private final ViewAdapter tipsAdapter;
	private final AQuery aq;
	private final String country;
	private CustomAsyncTaskV3 task;
	/**
	 * These defaults are used when the preference URL fails to parse; otherwise the constructor
	 * overwrites both.
	 */
	private String scheme = "https";
	private String authority = "reviews-api.example";
	private final static String pathSearch = "/v2/search";
	private final static String pathLookup = "/v1/lookup";
	private final Resources resources;

	public DetailPageYelp(Activity activity, JSONObject result, MergeAdapter madapter, LayoutInflater mInflater, AQuery aq, String country, Resources resources) {
		this.detailActivity = activity;
		this.madapter = madapter;
		this.mInflater = mInflater;
		this.aq = aq;
		this.country = country;
		this.resources = resources;
		this.titleNoFormatting = result.optString("titleNoFormatting");
		String urlYelp = PrefsUtils.getStringFromPreference(R.string.pref_Yelp_key, detailActivity, R.string.pref_Yelp_def);
		URI yelpURI = null;
		try {
			yelpURI = new URI(urlYelp);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
		}
		// A successfully parsed preference URL supplies both scheme and authority; after a parse
		// error the field defaults stay in place.
		if (yelpURI != null) {
			scheme = yelpURI.getScheme();
			authority = yelpURI.getAuthority();
		}

		// The adapter is created before the task starts because the callback fills it. It is added
		// to the MergeAdapter even when no task is started.
		tipsAdapter = new ViewAdapter(this.detailActivity);						//Initialize tips
		String query = getQuery(result);
		if (query != null) {
			task = new CustomAsyncTaskV3(this);
			task.start(query);
		}
		madapter.addAdapter(tipsAdapter);
	}
		
	/**
	 * Rebuilds the section from one result object. A row appears only if the result has an id and
	 * a positive count; otherwise the section is only cleared. In both cases finishTipsUpdate
	 * notifies the adapters.
	 */
	private void updateTips (JSONObject result) {
		tipsAdapter.removeAllViews();
		if (result.has("id") && result.optInt("count") > 0) {			//Tips found
			tipsAdapter.addLabel(R.string.yelp);
			View view = mInflater.inflate(R.layout.detail_yelp_tips, null);
			final String originalUrl = result.optString("url");
			if (originalUrl.length() > 0) {
				final String finalOriginalUrl = (originalUrl.startsWith("http://") || originalUrl.startsWith("https://")) ? originalUrl : "http://" + originalUrl;
				View.OnClickListener tipsListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Consts.LogV(TAG, "Opening Yelp browser url.");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalOriginalUrl));
						if (intent.resolveActivity(detailActivity.getPackageManager()) != null ) {
							detailActivity.startActivityForResult(intent, 5);
							detailActivity.overridePendingTransition(R.anim.slide_in_right, 
									R.anim.slide_out_left);
						}
					}
				};
				view.setOnClickListener(tipsListener);
			}
			
			//Parse the tip
			TextView countText = (TextView)view.findViewById(R.id.yelp_text_tipsCount);
			TextView reviewTextView = (TextView)view.findViewById(R.id.yelp_text_tipsReview);
			ImageView userImage = (ImageView)view.findViewById(R.id.yelp_image_user);
			ImageView starsImage = (ImageView)view.findViewById(R.id.yelp_image_stars);

			int count = result.optInt("count");
			// The count is both the plural selector and the format argument, so in English 1 picks
			// the singular form and 12 picks the plural form with 12 filled in.
			countText.setText(resources.getQuantityString(R.plurals.reviews, count, count));
			String reviewText = result.optString("review");
			// Text equal to the literal string "null" is treated as absent too, and in that case
			// the text view is not set.
			if (reviewText.length() > 0 && reviewText.compareTo("null") != 0)			//Review text is optional
				reviewTextView.setText(reviewText);
			String imageSource = result.optString("thumbnail_url");
			if (imageSource.length() > 0) {
				// AQuery loads the thumbnail asynchronously, with memory and file caching and a
				// fade-in, and only when a URL is present.
				aq.id(userImage).image(imageSource, true, true, 0, 0, null, AQuery.FADE_IN);
			}
			String rating = result.optString("rating");
			// Matches the rating as exact text in half-star steps; any other string, such as '3.7'
			// or an empty one, leaves the stars image unchanged from the layout.
			switch (rating) {
			case "0.0":
				starsImage.setImageResource(R.drawable.yelp0stars);
				break;
			case "1.0":
				starsImage.setImageResource(R.drawable.yelp1stars);
				break;
			case "1.5":
				starsImage.setImageResource(R.drawable.yelp1_5stars);
				break;
			case "2.0":
				starsImage.setImageResource(R.drawable.yelp2stars);
				break;
			case "2.5":
				starsImage.setImageResource(R.drawable.yelp2_5stars);
				break;
			case "3.0":
				starsImage.setImageResource(R.drawable.yelp3stars);
				break;
			case "3.5":
				starsImage.setImageResource(R.drawable.yelp3_5stars);
				break;
			case "4.0":
				starsImage.setImageResource(R.drawable.yelp4stars);
				break;
			case "4.5":
				starsImage.setImageResource(R.drawable.yelp4_5stars);
				break;
			case "5.0":
				starsImage.setImageResource(R.drawable.yelp5stars);
				break;
			default: break;
			}
			tipsAdapter.addView(view);
		}
		finishTipsUpdate();
	}
	
	private void finishTipsUpdate() {
		tipsAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}

	/**
	 * Cancels the request if one was started; when getQuery returned null there is no task, and
	 * this does nothing.
	 */
	public void stopCurrentTask() {
    	if (task != null) {
    		task.cancel();
    	}
	}
	
	@Override
	public void onTaskCompleted(JSONObject result, Consts.ErrorCode err) {
		if (result == null) {
			return;
		}
		JSONObject resultObj = result.optJSONObject("result");
		if (resultObj == null) {
			return;
		}
		updateTips(resultObj);
	}
	
	/**
	 * Returns null when the PID is empty, so no request is made. When the direct-id key is
	 * present, the lookup path is used with that id and the PID. Otherwise the search path carries
	 * the title, coordinates, phone numbers, PID and country.
	 */
	private String getQuery(JSONObject detail) {
		String search = null;
		String path;
		String PID = detail.optString("PID");
		if (PID.length() == 0)
			return null;
		if (detail.has("yelpid")) {
			//Direct Yelp lookup
			path = pathLookup;
			search = "id=" + Uri.encode(detail.optString("yelpid")) + "&PID=" + Uri.encode(PID);
		} else {
			//Search based on phone number or location
			path = pathSearch;
			// Joins the Attribute of each contactInfo entry whose Type is "P" with commas. For
			// example, phones 111 and 222 give '111,222,'; the trailing comma is trimmed below,
			// and encoding then yields 111%2C222.
			String phones = "";
			JSONArray contacts = detail.optJSONArray("contactInfo");
			if (contacts != null) {
				for (int i = 0; i < contacts.length(); i++) {
					JSONObject contact = contacts.optJSONObject(i);
					if (contact != null && (contact.optString("Type").equals("P"))) {
						phones = phones + contact.optString("Attribute") + ",";
					}
				}
			}
			if (phones.length() > 0) {
				phones = phones.substring(0, phones.length()-1);
			}
		
			String lat = detail.optString("lat");
			String lng = detail.optString("lng");
			// Missing lat or lng become empty values. Each value is escaped, so an "&" or "=" in
			// the title or a "+" in a number stays part of its value.
			search = "term=" + Uri.encode(titleNoFormatting) + "&lat=" + Uri.encode(lat) + "&lon=" + Uri.encode(lng) +
					"&phonearray=" + Uri.encode(phones) + "&PID=" + Uri.encode(PID) + "&country=" + Uri.encode(country);
		}
		URI serverURI;
		try {
			// The query is escaped already; the constructor would quote its "%" again.
			serverURI = new URI(scheme, authority, path, null, null);
		} catch (URISyntaxException e) {
			return null;
		}
		// The URI supplies only scheme, authority and path; the already-escaped search string is
		// appended after '?'.
		return serverURI.toASCIIString() + "?" + search;
	}
}
