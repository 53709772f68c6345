/*
 * Adds one bold "claim this business" row to the detail list when the item carries a non-zero
 * "scootAdvertId", and opens the claim screen for that id when the row is tapped.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;

public class DetailPageClaim {
	
	private final Activity activity;
	private final LayoutInflater mInflater;
	private final ViewAdapter claimAdapter;
	private final MergeAdapter madapter;
	
	/**
	 * Registers its own section adapter in the shared merge adapter once, then fills it.
	 */
	public DetailPageClaim(final Activity activity, final JSONObject json,
			final MergeAdapter madapter, final LayoutInflater mInflater) {
		this.activity = activity;
		this.madapter = madapter;
		this.mInflater = mInflater;
		claimAdapter = new ViewAdapter(activity);
		madapter.addAdapter(claimAdapter);
		updateClaim(json);
	}
	
	/**
	 * Clears the section first, so calling this again with new JSON replaces the row instead of
	 * adding a second one; both adapters are notified even when nothing is added.
	 */
	public void updateClaim(final JSONObject json) {
		claimAdapter.removeAllViews();

		// optLong yields 0 for a missing or non-numeric value, so such items get no claim row.
		final long scootAdvertId = json.optLong("scootAdvertId");
		
		
		if (scootAdvertId != 0) {
			View myBusiness = mInflater.inflate(
					R.layout.detail_item_nopadding, null);
			TextView myBusinesstv = (TextView) myBusiness
					.findViewById(R.id.detail_item_contents);
			myBusinesstv.setTypeface(null, Typeface.BOLD);
			myBusinesstv.setTextColor(ContextCompat.getColor(activity,
					R.color.aroundme_blue_text));
			String text = "Is this your Business? Claim it now.";
			myBusinesstv.setText(text);
			myBusiness.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, ScootClaim.class);
					i.putExtra("scootAdvertId", scootAdvertId);
					CharSequence title = activity.getTitle();
					i.putExtra("title", title);
					activity.startActivityForResult(i, Consts.CLAIM_IT_SCOOT);
					activity.overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					
				}
			});
			
			claimAdapter.addView(myBusiness);
		}
		claimAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}
}
