/*
 * Builds a section of tappable vendor-list rows for a venue inside a shared MergeAdapter. The
 * constructor adds its own ViewAdapter to the MergeAdapter once, then fills it through updateList.
 * updateList can be called again later to rebuild the section from a new detail object. Lists are
 * sorted by type and grouped under one label per type. Each row opens VendorList with a server URL
 * that getQuery builds from the vendor id, the list id and a host read from preferences.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageVendorList {
	private static final String TAG = "DetailPageVendorList";
	private final Activity activity;
	private final MergeAdapter madapter;
	private final ViewAdapter updateListAdapter;
	private final LayoutInflater mInflater;

	public DetailPageVendorList (Activity activity, JSONObject detail, MergeAdapter madapter, LayoutInflater mInflater) {
		this.activity = activity;
		this.madapter = madapter;
		this.mInflater = mInflater;
		// The section adapter is created and added only here; later updateList calls clear and
		// refill it, so the section keeps its place among the MergeAdapter's other adapters.
		updateListAdapter = new ViewAdapter(this.activity);			//Initialize updates
		madapter.addAdapter(updateListAdapter);						
		updateList(detail);
	}
	
	/**
	 * Clears the old rows, copies the JSON objects in lists (skipping entries that are not
	 * objects) and sorts them by type. It then adds a row for each list with a non-empty id. When
	 * vendorId is missing or empty no rows are added, but both adapters are still notified, so the
	 * cleared section disappears.
	 */
	public void updateList (JSONObject detail) {
		updateListAdapter.removeAllViews();
		String vendorId = detail.optString("vendorId");
		JSONArray lists = detail.optJSONArray("lists");
		if (lists == null)
			lists = new JSONArray();
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < lists.length(); i++) {
			JSONObject item = lists.optJSONObject(i);
			if (item != null)
				list.add(item);
		}
		// Orders lists by their type string using case-sensitive String.compareTo; a missing type
		// counts as empty and sorts first. Collections.sort is stable, so lists of the same type
		// keep their input order.
		Comparator<JSONObject> cmp = new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				String lhsType = lhs.optString("type", "");
				String rhsType = rhs.optString("type", "");
				return (lhsType.compareTo(rhsType));
			};
		};
		Collections.sort(list, cmp);
		JSONArray sortedArray = new JSONArray();
		for (JSONObject item: list) {
			sortedArray.put(item);
		}
		
		if (vendorId != null && vendorId.length() > 0) {
			// Because this starts as the empty string, a group of lists with an empty type gets no
			// label. For sorted types EVENTS, EVENTS, MENU, labels go before the first and third
			// rows, each taken from the description of that group's first list.
			String lastTypeAdded = "";
			for (int i = 0; i < sortedArray.length(); i++) {
				JSONObject item = sortedArray.optJSONObject(i);
				if (item != null) {
					final String listId = item.optString("id");		// id of the Yext list
					if (listId == null || listId.length() == 0)
						continue;
					final String name = item.optString("name");		// name of the Yext list
					final String remoteUrl = getQuery(vendorId, listId);
					final String type = item.optString("type", "");
					VendorList.VendorListType listType = VendorList.VendorListType.fromString(type);
					String traceLink = null;
					// A missing venueStats is replaced by an empty object, so each case below
					// reads an empty string instead of failing on null.
					JSONObject venueStats = detail.optJSONObject("venueStats");
					if (venueStats == null) {
						venueStats = new JSONObject();
					}
					// Picks the venueStats URL field that matches the list type; for any other
					// type traceLink stays null and only a log line is written.
					switch (listType) {
					case MENU:
						traceLink = venueStats.optString("urlMenus");
						break;
					case PRODUCTS:
						traceLink = venueStats.optString("urlProducts");
						break;
					case BIOS:
						traceLink = venueStats.optString("urlBios");
						break;
					case EVENTS:
						traceLink = venueStats.optString("urlEvents");
						break;
					default:
						Consts.LogV(TAG, "Invalid vendor type");
						break;
					}
					View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
					TextView label = (TextView)view.findViewById(R.id.detail_item_contents);
					label.setText(name);
					// Copied into a final local because the click listener can capture only final
					// variables, and traceLink is assigned inside the switch.
					final String rowTraceLink = traceLink;
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Trace.traceLink(rowTraceLink);
							Intent intent = new Intent(activity, VendorList.class);
							intent.putExtra("remoteUrl", remoteUrl);
							intent.putExtra("type", type);
							intent.putExtra("title", name);
							intent.putExtra("back", activity.getTitle());
							// The activity's title goes along as the back text. The slide
							// animations are set right after starting so that they apply to this
							// transition.
							activity.startActivityForResult(intent, Consts.LISTS_VENDOR_ACTIVITY);
							activity.overridePendingTransition(R.anim.slide_in_right,
									R.anim.slide_out_left);
						}
					});
					if (lastTypeAdded.compareTo(type) != 0) {
						updateListAdapter.addLabel(item.optString("description"));
						lastTypeAdded = type;
					}
					updateListAdapter.addView(view);
				}
			}
		}

		// Both notifications are needed: one for the ViewAdapter's own rows and one for the
		// MergeAdapter that aggregates it, so the list view redraws the changed section.
		updateListAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
		
	}

	/**
	 * Scheme and authority come from the preference URL, with a built-in host used if it fails to
	 * parse. The path is /getlist, and the query carries the vendor and list ids. Returns null for
	 * an empty id or when the URI cannot be formed.
	 */
	private String getQuery(String vendorId, String listId) {
		if (vendorId == null || vendorId.length() == 0 || listId == null
				|| listId.length() == 0)
			return null;

		String urlYext = PrefsUtils.getStringFromPreference(
				R.string.pref_Yext_key, activity, R.string.pref_Yext_def);
		URI yextURI = null;
		try {
			yextURI = new URI(urlYext);
		} catch (Exception e) {
			Consts.LogE(TAG, "URI exception: " + e.getMessage());
		}
		String scheme = null;
		String authority = null;
		if (yextURI != null) {
			scheme = yextURI.getScheme();
			authority = yextURI.getAuthority();
		} else {
			scheme = "https";
			authority = "lists-api.example";
		}
		StringBuilder query = new StringBuilder("yextId=").append(vendorId)
				.append("&listId=").append(listId);
		// Because the fragment is an empty string rather than null, the URI string ends with '#'.
		StringBuilder argument = new StringBuilder("");
		URI serverURI;
		try {
			serverURI = new URI(scheme, authority, "/getlist",
					query.toString(), argument.toString());
		} catch (URISyntaxException e) {
			return null;
		}
		// The multi-argument constructor quotes illegal characters, and toASCIIString also encodes
		// non-ASCII ones; for example, a list id of 'a b' appears as 'a%20b'.
		return serverURI.toASCIIString();
	}
}
