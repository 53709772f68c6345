/*
 * Builds the tips, photo and contact-link sections of a place detail list from a result fetched
 * asynchronously for one item. The constructor builds the request URL from a preference, the
 * item's title and PID and the given coordinates, starts a CustomAsyncTaskV3 with itself as the
 * callback, and registers three ViewAdapters in the shared MergeAdapter. When the task calls
 * onTaskCompleted, the nested result object goes to updateFoursquare, which fills each section. A
 * section update clears its own adapter before adding views, and after adding them notifies both
 * that adapter and the merge adapter. stopCurrentTask cancels a pending request.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageFoursqare implements OnTaskCompleted {
	private static final String TAG = "DetailPageFoursqare";
	private final ViewAdapter linkAdapter;
	private final ViewAdapter photoAdapter;
	private final ViewAdapter tipsAdapter;
	private final LayoutInflater mInflater;
	private final MergeAdapter mergeAdapter;
	private final Context context;
	private final JSONObject jitem;
	private final AQuery aq;
	private final double lat;
	private final double lng;
	private final Resources resources;
	/**
	 * Null when getQuery returned null; then no request is started and stopCurrentTask does
	 * nothing.
	 */
	private CustomAsyncTaskV3 task;
	/**
	 * Set by updatePhoto or updateTips when they add content, reset at the start of each
	 * updateFoursquare, and read afterwards to decide whether the link section is built.
	 */
	private boolean foursquareData;

	public DetailPageFoursqare(Context context, JSONObject jitem, MergeAdapter madapter, LayoutInflater mInflater,
			AQuery aq, double lat, double lng, Resources resources) {
		this.jitem = jitem;
		this.context = context;
		this.mInflater = mInflater;
		this.mergeAdapter = madapter;
		this.aq = aq;
		this.lat = lat;
		this.lng = lng;
		this.resources = resources;
		photoAdapter = new ViewAdapter(context);
		tipsAdapter = new ViewAdapter(context);
		linkAdapter = new ViewAdapter(context);
		// The request starts only if a URL could be built; the sections are registered either way
		// and stay empty until a result arrives.
		String uri = getQuery();
		if (uri != null) {
			task = new CustomAsyncTaskV3(this);
			task.start(uri);
		}
		// Registration order sets the order of the sections in the merge adapter: tips, then
		// photos, then links.
		madapter.addAdapter(tipsAdapter);
		madapter.addAdapter(photoAdapter);
		madapter.addAdapter(linkAdapter);
	}

	private void updateFoursquare(JSONObject json) {
		// Photos and tips must run first so the flag reflects whether either got content. For
		// example, no photos but one tip still builds the links, while neither leaves the link
		// section untouched.
		foursquareData = false;
		updatePhoto(json);
		updateTips(json);
		if (foursquareData) {
			updateLink(json);
		}
	}

	private void updateLink(JSONObject json) {
		View view = null;
		linkAdapter.removeAllViews();
		// Entries that are not objects are skipped. view stays null until the first row is
		// inflated, so the label is added once, just before the first valid contact; with no valid
		// entries the section stays empty.
		JSONArray contactInfo = json.optJSONArray("contactInfo");
		if (contactInfo != null) {
			for (int i = 0; i < contactInfo.length(); i++) {
				JSONObject itemContact = contactInfo.optJSONObject(i);
				if (itemContact == null) {
					continue;
				}
				if (view == null) {
					linkAdapter.addLabel(R.string.foursquare);
				}
				// A non-empty titleImage gives an image header loaded with a fade-in; otherwise
				// titleText is shown in bold blue 18sp, falling back to the Attribute value when
				// titleText is empty.
				String imageTitle = itemContact.optString("titleImage");
				if (imageTitle.length() > 0) {
					view = mInflater.inflate(R.layout.detail_contacts_image, null);
					ImageView image = (ImageView) view.findViewById(R.id.detail_content_image_contacts);
					aq.id(image).image(imageTitle, true, true, 0, 0, null, AQuery.FADE_IN);
				} else {
					String titleText = itemContact.optString("titleText");
					if (titleText.length() == 0) {
						titleText = itemContact.optString("Attribute");
					}
					view = mInflater.inflate(R.layout.detail_contacts, null);
					TextView text = (TextView) view.findViewById(R.id.detail_text_contacts);
					text.setText(titleText);
					text.setTypeface(null, Typeface.BOLD);
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					text.setTextColor(ContextCompat.getColor(context, R.color.aroundme_blue_text));
				}
				// Both row layouts must contain detail_image_contacts. Its icon is picked by Type:
				// u gets a link icon, e a mail icon, P a phone icon, and any other Type keeps the
				// layout's default image.
				ImageView image = (ImageView) view.findViewById(R.id.detail_image_contacts);

				final String link = itemContact.optString("Attribute");
				String statUrl = itemContact.optString("statUrl");
				String type = itemContact.optString("Type");

				if (type.compareTo("u") == 0) {
					image.setImageResource(R.drawable.detail_icon_link);
				} else if (type.compareTo("e") == 0) {
					image.setImageResource(R.drawable.detail_icon_mail);
				} else if (type.compareTo("P") == 0) {
					image.setImageResource(R.drawable.detail_icon_phone);
				}
				// Attribute is the click target; statUrl is handed along for tracing.
				view.setOnClickListener(new linkOnClickListener(statUrl, link, type));
				linkAdapter.addView(view);
			}
		}
		// Runs even when contactInfo is missing, so the cleared section is still refreshed as
		// empty.
		finishLinkUpdate();
	}

	private void finishLinkUpdate() {
		linkAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}

	private void updatePhoto(final JSONObject json) {
		View view = null;
		photoAdapter.removeAllViews();
		// With no photos, the section is cleared and refreshed, and foursquareData is not set.
		final JSONArray photos = json.optJSONArray("photos");
		if (photos == null || photos.length() == 0) {
			finishPhotoUpdate();
			return;
		}

		foursquareData = true;

		view = mInflater.inflate(R.layout.photo_gallery, null);
		// A tap hands the whole photos array to PhotoGallery as a JSON string; context must be an
		// Activity for the casts below.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoGallery.class);
				Bundle extras = new Bundle();
				extras.putString("ArrayListPhoto", photos.toString());
				intent.putExtra("Photo", extras);
				((Activity) context).startActivityForResult(intent, Consts.PHOTO_GALLERY);
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		ImageView image = null;
		// At most four thumbnails fill the fixed slots image_photo1 to image_photo4 by array
		// index. With six photos, indexes 0 to 3 are shown and all six go to the gallery. A null
		// entry or an empty thumbnail_url leaves its slot as the layout defines it.
		for (int i = 0; i < 4 && i < photos.length(); i++) {
			JSONObject item = photos.optJSONObject(i);
			if (item == null) {
				continue;
			}
			if (!item.optString("thumbnail_url").equals("")) {
				switch (i) {
				case 0:
					image = (ImageView) view.findViewById(R.id.image_photo1);
					break;
				case 1:
					image = (ImageView) view.findViewById(R.id.image_photo2);
					break;
				case 2:
					image = (ImageView) view.findViewById(R.id.image_photo3);
					break;
				case 3:
					image = (ImageView) view.findViewById(R.id.image_photo4);
					break;
				}
				aq.id(image).image(item.optString("thumbnail_url"), true, true, 0, 0, null, android.R.anim.fade_in);
			}
		}
		photoAdapter.addLabel(R.string.foursquarephoto);
		photoAdapter.addView(view);
		finishPhotoUpdate();
	}

	private void finishPhotoUpdate() {
		photoAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}

	private void updateTips(final JSONObject json) {
		View view = null;
		tipsAdapter.removeAllViews();
		final JSONArray tips = json.optJSONArray("tips");
		// An absent or empty tips array leaves the section cleared and foursquareData unchanged.
		if (tips == null || tips.length() == 0) {
			return;
		}
		// Only the first tip is shown here; the full list opens in FourSquareTips
		JSONObject itemTip = tips.optJSONObject(0);
		if (itemTip == null) {
			finishTipsUpdate();
			return;
		}
		foursquareData = true;

		view = mInflater.inflate(R.layout.detail_foursquare_tips, null);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FourSquareTips.class);
				Bundle extras = new Bundle();
				// The full tips array goes to FourSquareTips as a JSON string, with the item's
				// title for the header.
				extras.putSerializable("ArrayListTips", tips.toString());
				extras.putString("title", jitem.optString("titleNoFormatting"));
				intent.putExtra("Foursquare_Tips", extras);
				((Activity) context).startActivityForResult(intent, Consts.TIPS);
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		TextView labelTips = (TextView) view.findViewById(R.id.foursquare_text_tips);
		labelTips.setMaxLines(4);
		labelTips.setText(itemTip.optString("text"));
		TextView labelFoursquare = (TextView) view.findViewById(R.id.foursquare_text_sub);
		// createdat is in seconds and Date needs milliseconds, so 1500000000 becomes
		// 1500000000000; a missing value gives 0.
		long datetime = itemTip.optLong("createdat") * 1000;
		// The subtitle is the device-formatted date and time in the default zone, followed by the
		// word by and the username.
		java.text.DateFormat dfs = android.text.format.DateFormat.getDateFormat(context);
		dfs.setTimeZone(TimeZone.getDefault());
		String text = "";
		text += dfs.format(new Date(datetime)) + " ";
		java.text.DateFormat dfsTimeStamp = android.text.format.DateFormat.getTimeFormat(context);
		dfsTimeStamp.setTimeZone(TimeZone.getDefault());
		text += dfsTimeStamp.format(new Date(datetime));
		text += " by ";
		text += itemTip.optString("username");
		labelFoursquare.setText(text);
		ImageView image = (ImageView) view.findViewById(R.id.foursquare_user_image);
		// icon_user is used as the fallback image when the user photo cannot be loaded.
		aq.id(image).image(itemTip.optString("userphoto"), true, true, 0, R.drawable.icon_user, null, android.R.anim.fade_in);
		tipsAdapter.addLabel(R.string.foursquaretips);
		tipsAdapter.addView(view);
		finishTipsUpdate();
	}

	private void finishTipsUpdate() {
		tipsAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}

	/**
	 * Click handler for one contact row. It holds the row's Attribute value as url, its Type code
	 * and its statUrl.
	 */
	private class linkOnClickListener implements View.OnClickListener {
		private final String url;
		private final String type;
		private final String statUrl;

		public linkOnClickListener(String statUrl, String url, String type) {
			this.statUrl = statUrl;
			this.url = url;
			this.type = type;
		}

		public void onClick(View v) {
			// Tracing happens on every click, even when no intent is built or no app can handle
			// it.
			Trace.traceLink(statUrl);
			Intent intent = null;
			if (type.compareTo("u") == 0) {
				String urlString = (url.startsWith("http://") || url.startsWith("https://")) ? url :  "http://" + url;
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			} else if (type.compareTo("e") == 0) {
				// Email opens a chooser over mailto handlers, with an empty chooser title.
				intent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null)), "");
			} else if (type.compareTo("P") == 0) {
				// Keypad letters become digits before dialing, so 1-800-FLOWERS becomes
				// 1-800-3569377.
				final String uri = "tel:" + PhoneNumberUtils.convertKeypadLettersToDigits(url);
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
			}
			// Unknown Type codes leave intent null. resolveActivity keeps the code from starting
			// an intent that no installed app can handle, which would otherwise throw.
			if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}

	}
	@Override
	public void onTaskCompleted(JSONObject json, Consts.ErrorCode reason) {
		// reason is not read. A null response, or one without a result object, leaves every
		// section as it was, which is empty before the first result.
		if (json == null) {
			return;
		}
		JSONObject resultObj = json.optJSONObject("result");
		if (resultObj == null) {
			return;
		}
		updateFoursquare(resultObj);
	}
	private String getQuery() {
		// The base URL comes from a preference. If it does not parse, a fixed https scheme and
		// authority are used instead.
		final String foursquareUrl = PrefsUtils.getStringFromPreference(R.string.pref_Foursquare_key, context, R.string.pref_Foursquare_def);
		URI foursquareUri = null;
		try {
			foursquareUri = new URI(foursquareUrl);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: " +e.getMessage());
		}
		String scheme;
		String authority;
		if (foursquareUri != null) {
			scheme =  foursquareUri.getScheme();
			authority = foursquareUri.getAuthority();
		} else {
			scheme = "https";
			authority = "tips-service.example";
		}
		// The item's title goes into the path, and its PID plus the coordinates go into the query:
		// lat 40.5 and lng -73.9 give lat=40.5&lon=-73.9&PID=... The multi-argument URI
		// constructor quotes characters that are illegal in each part, such as spaces in the
		// title.
		String path = "/v2/match_get_tips_and_reviews/" + jitem.optString("titleNoFormatting");
		String query = "lat=" + lat + "&lon=" + lng + "&PID=" + jitem.optString("PID") + "&amii=" + AroundMeApplication.getInstance().getExtraParam();

		URI uri = null;

		try {
			uri = new URI(scheme, authority, path, query, "");
		} catch (URISyntaxException e) {
			return null;
		}
		// toASCIIString percent-encodes any remaining non-ASCII characters, such as an accented
		// letter in the title.
		return uri.toASCIIString();
	}

	public void stopCurrentTask() {
		// Does nothing when no request was started.
		if (task != null) {
			task.cancel();
		}
	}
}
