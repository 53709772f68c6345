/*
 * Adds one ViewAdapter to the shared MergeAdapter holding at most one row, built from the place's
 * "specialOffer" object. updateSpecialOffers clears the adapter first, so it can run again with
 * new data, and refreshes both adapters at the end. The row shows the offer message and, when a
 * URL is given, opens it in an external app.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;

public class DetailPageSpecialOffer {

	//View used by listView
	private final ViewAdapter specialOffersAdapter;
	private final MergeAdapter madapter;
	private final LayoutInflater mInflater;
	private final Activity activity;

	public DetailPageSpecialOffer(Activity activity, final JSONObject item, final MergeAdapter adapter, final LayoutInflater inflater){
		super();
		this.activity = activity;
		this.madapter = adapter;
		this.mInflater = inflater;
		
		specialOffersAdapter = new ViewAdapter(activity);
	    madapter.addAdapter(specialOffersAdapter);
	    
	    updateSpecialOffers(item);
	}
	
    public void updateSpecialOffers(final JSONObject item){
    	specialOffersAdapter.removeAllViews();
	    final JSONObject offer = item.optJSONObject("specialOffer");
	    if (offer != null){
	    	// null, not "", when a field is missing, so the fallback below can apply.
	    	String message = offer.optString("message", null);
	    	final String url = offer.optString("url", null);
	    	// With no message, the URL itself becomes the row text.
	    	if (message == null && url != null){
	    		message = url;
	    	}
	    	if (message != null){
		    	final View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
		    	final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
		    	t.setText(message);
		    	// The row is clickable only for a non-empty URL; a message without a URL is shown
		    	// as plain text.
		    	if (url != null && url.length() > 0){
		    		view.setOnClickListener(new View.OnClickListener() {            
			    		@Override
			    		public void onClick(View v) {
			    			final String fullUrl = ((url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url);
			    			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
			    			// Opens only when some installed app can handle the URL; otherwise the
			    			// click does nothing.
			    			if (intent.resolveActivity(activity.getPackageManager()) != null){
			    				activity.startActivity(intent);
			    				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			    			}
			    		}
		  		    });
		    	}
		    	// The label is added only together with a row, so a missing offer leaves the
		    	// section empty.
		    	specialOffersAdapter.addLabel(R.string.specialoffer);
		    	specialOffersAdapter.addView(view);
	    	}
	    }
	    
	    specialOffersAdapter.notifyDataSetChanged();
	    madapter.notifyDataSetChanged();
    }
}
