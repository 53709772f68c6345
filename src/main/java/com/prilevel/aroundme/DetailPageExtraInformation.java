/*
 * Adds up to two labelled text rows to a place's detail list, one from "description" and one from
 * "additionalDescription", each only when it is not empty. The constructor adds its adapter to the
 * MergeAdapter once and fills it; updateExtraInformation clears the rows and rebuilds them from
 * new JSON.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;

public class DetailPageExtraInformation {
	
	private final MergeAdapter madapter;
	private final ViewAdapter informationAdapter;
	private final LayoutInflater mInflater;

	public DetailPageExtraInformation(Activity context, JSONObject json, MergeAdapter madapter, LayoutInflater inflater) {
		this.madapter = madapter;
		this.mInflater = inflater;
		informationAdapter = new ViewAdapter(context);
		madapter.addAdapter(informationAdapter);
		updateExtraInformation(json);
	}
	
	public void updateExtraInformation(JSONObject currentBusiness) {
		informationAdapter.removeAllViews();

		String description = currentBusiness.optString("description");
		// optString gives "" for a missing key, so the length test is what skips absent
		// descriptions.
		if ( (description != null) && (description.length() > 0) ) {
			View viewAdded = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView tv = (TextView)viewAdded.findViewById(R.id.detail_item_contents);
			tv.setText(description);
			informationAdapter.addLabel(R.string.description);
			informationAdapter.addView(viewAdded);
		}
		String additionalDescription = currentBusiness.optString("additionalDescription");
		if ( (additionalDescription != null) && (additionalDescription.length() > 0) ) {
			View viewAdded = mInflater.inflate(R.layout.detail_item_nopadding, null);
			TextView tv = (TextView)viewAdded.findViewById(R.id.detail_item_contents);
			tv.setText(additionalDescription);
			informationAdapter.addLabel(R.string.extrainformation);
			informationAdapter.addView(viewAdded);
		}
		
		// Both notify calls run even when no row was added, so rows removed above also leave the
		// list.
		informationAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}
}
