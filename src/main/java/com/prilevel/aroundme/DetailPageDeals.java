/*
 * Shows a deal row for a place when its JSON has a "telegate" object, and checks on each tap
 * whether the deal may be redeemed. The row's title comes from the discount kind and amount, and
 * its body from the offer text. A manually set position, or a distance beyond "redeemRadius",
 * brings up an explanatory dialog. Otherwise the active-deal screen opens with the whole place
 * JSON. When a DatabaseDeals is given, it records detail views and both refused and accepted
 * redemptions.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseDeals;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.AlertDialogUtils;

import org.json.JSONObject;

public class DetailPageDeals {
	private static final String TAG = "DetailPageDeals";
	
	private final MergeAdapter madapter;
	private final ViewAdapter dealsAdapter;
	private final LayoutInflater mInflater;
	private final Activity context;
	/**
	 * Stays null unless the Database passed in is a DatabaseDeals, which is why every trace call
	 * checks it first.
	 */
	private DatabaseDeals database;
	/**
	 * Set on each update and read when the row is tapped.
	 */
	private Location businessLocation;
	private final Resources resources;
	
	public DetailPageDeals(Activity context, JSONObject json, MergeAdapter madapter, LayoutInflater inflater, Resources resources, Database database) {
		this.mInflater = inflater;
		this.resources = resources;
		this.context = context;
		this.madapter = madapter;
		if (database instanceof DatabaseDeals) {
			this.database = (DatabaseDeals)database;
		}
		dealsAdapter = new ViewAdapter(context);
		madapter.addAdapter(dealsAdapter);
		updateDeals(json);
	}

	public void updateDeals(JSONObject currentBusiness) {
		dealsAdapter.removeAllViews();
		
		final JSONObject telegate = currentBusiness.optJSONObject("telegate");
		// With no deal, the rows were already removed above, so only the notify calls are needed
		// to drop them from the list.
		if (telegate == null) {
			finishUpdate();
			return;
		}
		
		// Runs on every update that has a deal, so each rebuild records another detail view.
		if (database != null) database.traceDetail(telegate.optString("offerId"));
		
		businessLocation = new Location("business");
		businessLocation.setLatitude(currentBusiness.optDouble("lat"));
		businessLocation.setLongitude(currentBusiness.optDouble("lng"));
		
		View useNowView = mInflater.inflate(R.layout.detail_deals_use_now, null);
		useNowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Consts.LogV(TAG, "onClick");
				final String offerId = telegate.optString("offerId");
				final LocationInfo li = LocationInfo.getLocationInfo();
				// A manually set position is refused before any distance is measured.
				if (li != null && li.isManualSet()) {
					if (database != null) database.traceRedeemFalse(offerId);
					final AlertDialog.Builder builder = AlertDialogUtils.builder(context);
					builder.setMessage(resources.getString(R.string.toredeemthecouponyourpositionshouldnotbesetmanually));
					builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				} else {
					final Location currentLoc = (li != null ? li.getLocation() : null);
					// The distance is rounded to whole meters, and it counts as 0 when no location
					// is known. For example, 149.6 m becomes 150, and with a radius of 150 the
					// check 150 > 150 fails, so the deal is redeemed; 150.6 m becomes 151 and is
					// refused.
					final float distance = ( (currentLoc != null) ? Math.round(currentLoc.distanceTo(businessLocation)) : 0f);
					// A missing "redeemRadius" gives 0, so only a rounded distance of 0 or an
					// unknown location passes.
					final int minDistance = telegate.optInt("redeemRadius", 0);
					
					if (distance > minDistance) {
						if (database != null) database.traceRedeemFalse(offerId);
						final AlertDialog.Builder builder = AlertDialogUtils.builder(context);
						builder.setMessage(resources.getString(R.string.youmustbelessthanmeterstoredeemthecoupon, minDistance));
						builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						if (database != null) database.traceRedeem(offerId);
						final Intent intent = new Intent(context, DealsActiveActivity.class);
						// The whole place JSON is passed as a string, and the result comes back to
						// the host Activity under DEALS_ACTIVE_ACTIVITY.
						intent.putExtra("jsonItem", currentBusiness.toString());
						context.startActivityForResult(intent, Consts.DEALS_ACTIVE_ACTIVITY);
						context.overridePendingTransition(R.anim.slide_in_bottom, R.anim.delay);
					}
				}
			}
		});

		final TextView dealText = (TextView)useNowView.findViewById(R.id.deal_text);
		final TextView dealTitle = (TextView)useNowView.findViewById(R.id.deal_title);
		
		String offerText = telegate.optString("offerText");
		dealText.setText(offerText);
		
		// Stays null when "optionDiscount" is neither "price" nor "percent", which leaves the
		// title empty.
		String titleText = null;
		String optionDiscount = telegate.optString("optionDiscount");
		if ("price".equals(optionDiscount)) {
    		// "discount" is read as a double for the format string; a missing value gives NaN.
    		titleText = String.format(resources.getString(R.string.pricedealstext), telegate.optDouble("discount"));
		} else if ("percent".equals(optionDiscount)) {
    		titleText = String.format(resources.getString(R.string.percentagedealstext), telegate.optDouble("discount"));
		}
		dealTitle.setText(titleText);
		
		// The label and the row are added only on this path, after the deal has been found.
		dealsAdapter.addLabel(R.string.deals);
		dealsAdapter.addView(useNowView);
		finishUpdate();
	}
	
	/**
	 * Notifies the deals adapter and then the merged one, so the list recounts its rows;
	 * updateDeals calls it on both of its exits.
	 */
	public void finishUpdate() {
		dealsAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}
}
