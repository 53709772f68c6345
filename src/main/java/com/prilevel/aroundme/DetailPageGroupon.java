/*
 * Builds a deals section from the item's groupon object: a label plus one row showing
 * highlightsHtml as formatted text, which opens the deal page in CustomWebView when tapped.
 * updateGroupon clears the adapter first and ends by notifying it and the merge adapter on both
 * paths, so it can be called again to replace the section.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;

public class DetailPageGroupon {
	private static final String TAG = "DetailPageGroupon";
	private final ViewAdapter grouponAdapter;
	private final LayoutInflater mInflater;
	private final Activity context;
	private final Resources resources;
	private final MergeAdapter madapter;
	public DetailPageGroupon(Activity context, JSONObject jitem, MergeAdapter madapter, LayoutInflater mInflater, Resources resources) {
		this.madapter = madapter;
		this.mInflater = mInflater;
		this.context = context;
		this.resources = resources;
		grouponAdapter = new ViewAdapter(context);
		madapter.addAdapter(grouponAdapter);
		updateGroupon(jitem);
	}


	public void updateGroupon(JSONObject jitem) {
		final JSONObject groupon;
		String highlightsHtml;
		grouponAdapter.removeAllViews();
		// The section stays empty unless groupon exists and has a highlightsHtml value; the null
		// fallback makes a missing key detectable.
		if ((groupon = jitem.optJSONObject("groupon")) == null || (highlightsHtml = groupon.optString("highlightsHtml", null)) == null) {
			finishUpdate();
			return;
		}
		grouponAdapter.addLabel(R.string.deals);
		View grouponItem = mInflater.inflate(R.layout.detail_item_groupon, null);
		grouponItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dealUrl is read at click time, and without it the tap does nothing. The
				// activity's current title is passed as the back text.
				String dealUrl = groupon.optString("dealUrl", null);
				if (dealUrl != null) {
					Intent intentGroupon = new Intent(context, CustomWebView.class);
					intentGroupon.putExtra("back", context.getTitle());
					intentGroupon.putExtra("title", resources.getString(R.string.deals));
					intentGroupon.putExtra("uri", dealUrl);
					context.startActivityForResult(intentGroupon, Consts.CUSTOM_WEB_VIEW);
					context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		TextView text = (TextView) grouponItem.findViewById(R.id.detail_item_contents);
		// highlightsHtml is markup, so it is shown as the text it formats.
		text.setText(Html.fromHtml(highlightsHtml));
		grouponAdapter.addView(grouponItem);
		finishUpdate();
	}

	private void finishUpdate() {
		grouponAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
		
	}
}
