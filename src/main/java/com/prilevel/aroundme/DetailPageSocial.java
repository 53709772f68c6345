/*
 * Adds one ViewAdapter to the shared MergeAdapter and fills it with one clickable row per
 * "socialInfo" entry of the place JSON. updateSocial can run again with new data: it clears the
 * adapter first and refreshes both adapters at the end. Each row logs a trace link and then opens
 * its "Attribute" URL in an external app.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageSocial {

	//View used by listView
	private final ViewAdapter socialAdapter;
	private final MergeAdapter madapter;
	private final LayoutInflater mInflater;
	private final Activity context;
	
	private static final String TAG = "DetailPageSocial";

	public DetailPageSocial(final Activity context, final JSONObject item, final MergeAdapter madapter, final LayoutInflater inflater){
		super();
		this.madapter = madapter;
		this.mInflater = inflater;
		this.context = context;
		
		socialAdapter = new ViewAdapter(context);
	    madapter.addAdapter(socialAdapter);	    
	    updateSocial(item);
	}
	
    
    public void updateSocial(final JSONObject item){
    	socialAdapter.removeAllViews();
    	final JSONArray social = item.optJSONArray("socialInfo");
	    // The label is added whenever the array is non-empty, even if every entry is then skipped.
	    if (social != null && social.length() > 0) {
	    	socialAdapter.addLabel(R.string.social);
	    	for (int i = 0; i < social.length(); i++){
	    		final JSONObject entry = social.optJSONObject(i);
	    		if (entry == null) continue;
	    		String title = entry.optString("titleText", "");
	    		if (title.length() == 0) continue;
	    		// Uppercases only the first letter, using the default locale.
	    		title = title.substring(0, 1).toUpperCase() + title.substring(1);
	    		final View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
	    		final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
		    	t.setText(title);
		    	
		    	JSONObject venueStats = item.optJSONObject("venueStats");
		    	if (venueStats == null)
		    		venueStats = new JSONObject();
			    // The trace link is chosen by a case-insensitive match of the title against two
			    // network names; any other title gets null.
			    final String traceLink = (("twitter".equalsIgnoreCase(title)) ? venueStats.optString("urlClickTw") :
		    				(("facebook".equalsIgnoreCase(title)) ? venueStats.optString("urlClickFb") : null));
		    	final String url = entry.optString("Attribute");
	    		view.setOnClickListener(new View.OnClickListener() {            
		    		@Override
		    		public void onClick(View v) {
		    			Trace.traceLink(traceLink);
			    		final String fullUrl = ((url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url);
		    			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
		    			// Starts the activity only when some installed app can handle the URL;
		    			// otherwise the click does nothing.
		    			if (intent.resolveActivity(context.getPackageManager()) != null){
		    				context.startActivity(intent);
		    				context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		    			}
		    		}
	  		    });
		    	socialAdapter.addView(view);
	    	}
	    }
	    socialAdapter.notifyDataSetChanged();
	    madapter.notifyDataSetChanged();
    }
}
