/*
 * Shows a list of tips handed over in the launching intent. onCreate reads a JSON array string and
 * a title from the "Foursquare_Tips" bundle extra, parses the array, and passes it to TipsAdapter;
 * any parse error gives an empty array instead. The adapter renders each tip as plain text, a
 * local date and time with the author's name, and the author's photo. Photos load through the
 * AQuery instance made in onCreate, whose bitmap caches are cleared on low memory and when the
 * task's root activity is destroyed.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourSquareTips extends Activity {
	
	private static final String TAG = "FourSquareTips";	

	private AQuery aq;
	private LayoutInflater mInflater;
	
	@Override
    public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clears the file cache only when this is the task's root activity, so finishing it from
		// inside a deeper stack leaves the cache in place.
		if ( isTaskRoot() ) {
            AQUtility.cleanCacheAsync(this);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foursquare_tips);
		
		mInflater = LayoutInflater.from(this);
		
		aq = new AQuery(this);
		
		// A missing extra or key gives an empty string, which JSONArray rejects, so the catch
		// below leaves an empty list rather than a crash.
		Bundle b = getIntent().getBundleExtra("Foursquare_Tips");
		if (b == null) b = new Bundle();
		
		String arr_tips = b.getString("ArrayListTips");
		if (arr_tips == null) arr_tips = "";
		
		JSONArray foursquare_tips;
		try {
			foursquare_tips = new JSONArray(arr_tips);
		} catch (JSONException e) {
			foursquare_tips = new JSONArray();
			Consts.LogE(TAG,e.getMessage());
		}
		
		String title = b.getString("title");
		if (title == null) title = "";
		
		this.setTitle(title);
		
		Button backButton=(Button) findViewById(R.id.backButton);
		backButton.setText(getResources().getString(R.string.details));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView list = (ListView) findViewById(R.id.foursquare_list);
		
		TipsAdapter adapter = new TipsAdapter(foursquare_tips,this);
		list.setAdapter(adapter);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
    
    	Trace.sendAnalyticsActivityStop(this);
    	
        super.onStop();
    }
    
    private class TipsAdapter extends BaseAdapter {
		private final JSONArray foursquare_tips;
		private final Context context;

		public TipsAdapter(JSONArray foursquare_tips, Context context) {
			this.foursquare_tips = foursquare_tips;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return foursquare_tips.length();
		}

		@Override
		public Object getItem(int position) {
			return foursquare_tips.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled row is reused only when it is tagged with a ViewHolder; otherwise a new
			// row is inflated and tagged, so the view lookups run once per row view.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				
				convertView = mInflater.inflate(R.layout.detail_foursquare_tips, parent, false);
				holder = new ViewHolder();
	            
				holder.textTips = (TextView) convertView.findViewById(R.id.foursquare_text_tips);
				holder.subTextTips = (TextView) convertView.findViewById(R.id.foursquare_text_sub);
				holder.userImage = (ImageView) convertView.findViewById(R.id.foursquare_user_image);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject foursquareTip = (JSONObject) getItem(position);
			
			// fromHtml decodes markup and entities in the tip, and toString drops the styling,
			// leaving plain text.
			Spanned foursquareText = Html.fromHtml(foursquareTip.optString("text"));
			
			holder.textTips.setText(foursquareText.toString());
			
			// createdat is in seconds and Date takes milliseconds, so 90 becomes 90000; a missing
			// key gives 0, the epoch start.
			long createdAtL = foursquareTip.optLong("createdat") * 1000;
			
			// The user's system date and time formats are applied separately in the device time
			// zone, then joined as "date time by username".
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			dateFormat.setTimeZone(TimeZone.getDefault());
			String createdAtStringDate = dateFormat.format(new Date(createdAtL)) + " ";
			
			dateFormat = android.text.format.DateFormat.getTimeFormat(context);
			dateFormat.setTimeZone(TimeZone.getDefault());
			String createdAtStringTime = dateFormat.format(new Date(createdAtL));
			
			String createdAtString = createdAtStringDate + createdAtStringTime;		
			
			createdAtString += " by ";
			
			createdAtString += foursquareTip.optString("username");				
			
			holder.subTextTips.setText(createdAtString);				
				
			// Loads the photo with memory and file caching and no downsampling (width 0), shows
			// icon_user if loading fails, and fades the image in.
			aq.id(holder.userImage).image(foursquareTip.optString("userphoto"), true, true, 0, R.drawable.icon_user, null, android.R.anim.fade_in);
			
			return convertView;
		}
		
		private class ViewHolder {
	        public TextView textTips;
	        public TextView subTextTips;
	        public ImageView userImage;
	    }
	}
}
