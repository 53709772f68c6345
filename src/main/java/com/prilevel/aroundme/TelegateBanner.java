/*
 * Fetches deal results for a location and keywords, builds one clickable banner view from the
 * first result, and reports it to a listener. The constructor creates a DatabaseDealsBanner and
 * registers this object as its DatabaseInterface callback. After startDownloadBanner, the database
 * calls back into databaseUpdated or databaseQueryError. A usable first item is inflated with its
 * title, address, offer and discount text, and tapping it opens DetailActivity. Missing data or a
 * query error reaches the listener as onFailedToReceiveTelegateBanner.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilevel.aroundme.database.DatabaseDealsBanner;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.consts.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelegateBanner implements DatabaseInterface{

	private final static String TAG = "TelegateBanner";

	/**
	 * Each databaseUpdated or databaseQueryError event calls exactly one of these, and only when a
	 * listener is set.
	 */
	public interface TelegateBannerListener {
		public void onReceiveTelegateBanner(LinearLayout telegateBanner);
		public void onFailedToReceiveTelegateBanner();
	}
	
	private static final long serialVersionUID = -8970178292917651364L;

	private final DatabaseDealsBanner _database;
	private final LayoutInflater inflater;
	private TelegateBannerListener listener;
	private final Activity activity;
	private final Resources resources;
	
	public TelegateBanner(double lat, double lng, String keywords, Resources res, LayoutInflater inflater, Activity activityFather) {		
		_database = new DatabaseDealsBanner (lat,lng,keywords,activityFather);
		_database.setDatabaseListener(this);
		activity = activityFather;
		resources = res;
		this.inflater = inflater;
	}
	   
	public void setAdListener(TelegateBannerListener adListener) {
	    this.listener = adListener;
	}
	  
	/**
	 * With no listener the query is skipped entirely, so setAdListener must be called first or no
	 * result is ever delivered.
	 */
	public void startDownloadBanner() {
		Consts.LogV(TAG, "startDownloadBanner");
	    if (_database != null && listener != null) {
	      _database.query();
	    }
	}
	
	/**
	 * Returns null when item or its "telegate" object is missing, which databaseUpdated reports as
	 * a failure.
	 */
	private LinearLayout getBanner(final JSONObject item){
		
		if (item == null)
			return null;
		
		LinearLayout bannerView = (LinearLayout)inflater.inflate(R.layout.telegate_banner,null);
		
		JSONObject telegate = item.optJSONObject("telegate");
		if (telegate == null)
			return null;
		
		TextView titleView = (TextView) bannerView.findViewById(R.id.item_title);
		titleView.setText(item.optString("titleNoFormatting"));
		
		String address = item.optString("streetAddress");
		// City is appended only when non-empty, e.g. "1 Main St" and "Springfield" give "1 Main
		// St, Springfield".
		if (item.optString("city").length() > 0){
			address = address + ", " + item.optString("city");
		}
		
		TextView addressView = (TextView) bannerView.findViewById(R.id.item_address);
		addressView.setText(address);
		
		String offer = telegate.optString("offerText");

		TextView offerTextView = (TextView) bannerView.findViewById(R.id.item_deal_text);
		offerTextView.setText(offer);
		
		// Only "price" and "percent" produce formatted discount text; any other value leaves
		// dealString null.
		String optionDiscount = telegate.optString("optionDiscount");
		String dealString = null;
		if ("price".equals(optionDiscount)) {
			dealString = String.format(resources.getString(R.string.pricedealstext),telegate.optDouble("discount"));
		}
		else if ("percent".equals(optionDiscount)) {
			dealString = String.format(resources.getString(R.string.percentagedealstext), telegate.optDouble("discount"));
		}

		TextView dealView = (TextView) bannerView.findViewById(R.id.item_deal);
		dealView.setText(dealString);
		
		// The click uses the captured item: its JSON text goes as "Details", the host activity's
		// "Category" bundle is forwarded, and the result returns to that activity under
		// Consts.DETAIL_ACTIVITY.
		bannerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Context context = inflater.getContext();
		    	Intent intent = new Intent(context, DetailActivity.class);
		    	intent.putExtra("Details", item.toString());
		    	intent.putExtra("category", activity.getIntent().getBundleExtra("Category"));
		    	activity.startActivityForResult(intent, Consts.DETAIL_ACTIVITY);
		    	activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		    	
			}
		});
		
		return bannerView;
	}
	
	@Override
	public void databaseUpdated() {
		Consts.LogV(TAG, "database Updated");
		JSONArray database = _database.getDatabase();
		LinearLayout banner = null;
		if (database != null) {
			// Only the first element is used; optJSONObject(0) yields null for an empty array or a
			// non-object entry, so failure is reported.
			JSONObject obj = database.optJSONObject(0);
			banner = getBanner(obj);
		}
		if (listener != null) {
			if (banner != null)
				listener.onReceiveTelegateBanner(banner);
			else 
				listener.onFailedToReceiveTelegateBanner();
		}
	}
	
	@Override
	public void beginQuery() {
		
	}
	
	@Override
	public void databaseQueryError() {
		Consts.LogV(TAG, "database error");
		if (listener != null) {
			listener.onFailedToReceiveTelegateBanner();
		}
	}
}
