/*
 * Builds the restaurant sections of a place's detail list and keeps them current as richer data
 * arrives. Four child ViewAdapters (menu, hours, description, photos) are appended to a shared
 * MergeAdapter and filled at once from the place JSON. When the item has a "menu" key, a
 * background request also goes to a menu server whose scheme and authority come from a preference.
 * Its first result is stored on the same JSON under "restaurantExtra" and every section is
 * rebuilt. Each update method therefore clears its adapter first, merges the local and fetched
 * data, and ends by notifying both its own adapter and the merged one.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTaskCompleted so the menu-server task hands its JSON back to onTaskCompleted on
 * this instance.
 */
public class DetailPageRestaurant implements OnTaskCompleted{

	private final Activity activity;
	private final LayoutInflater mInflater;
	private final Resources resources;
	private final String title;
	/**
	 * Shared with the caller's other detail sections; this class only appends its own four
	 * adapters and asks it to refresh.
	 */
	private final MergeAdapter mergeAdapter;
	/**
	 * The caller's JSON object, changed in place: onTaskCompleted adds "restaurantExtra" to it
	 * before the sections are rebuilt.
	 */
	private final JSONObject jitem;
	private final AQuery aq;
	private final String country;

	//View used by listView
	private final ViewAdapter timeTableAdapter;
	private final ViewAdapter descriptionAdapter;
	private final ViewAdapter menuAdapter;
	private final ViewAdapter photosAdapter;
	
	/**
	 * Static, so every instance shares it; each constructor replaces it, and getFullDayName
	 * overwrites its date on every call.
	 */
	private static Calendar calendar;
	
	// menu server path
	private static final String path = "/v4/restaurant";
	/**
	 * The scheme and authority keep these defaults only when the preference URL fails to parse;
	 * otherwise both are taken from it.
	 */
	private String scheme = "https";
	private String authority = "restaurant-data.example";
	
	private static final String TAG = "DetailPageRestaurant";

	/**
	 * Stays null when getQuery returns null, which is why stopCurrentTask checks it.
	 */
	private CustomAsyncTaskV3 customAsyncTask;
	
	public DetailPageRestaurant(final Activity context, final JSONObject item, final MergeAdapter madapter, final AQuery aq, final LayoutInflater inflater, final Resources resources, final String country){
		super();
		activity = context;
		this.mInflater = inflater;
		this.resources = resources;
		title = item.optString("titleNoFormatting");
		this.mergeAdapter = madapter;
		this.jitem = item;
		this.aq = aq;
		this.country = country;
		// The preference holds a full URL, but only its scheme and authority are used; the request
		// path is always the fixed constant.
		String strUrl = PrefsUtils.getStringFromPreference(R.string.pref_Menu_key, context, R.string.pref_Menu_def);
		URI mURI = null;
		try {
			mURI = new URI(strUrl);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
		}
		if (mURI != null)
		{
			scheme = mURI.getScheme();
			authority = mURI.getAuthority();
		}
		calendar = Calendar.getInstance();
		
		timeTableAdapter = new ViewAdapter(context);
	    descriptionAdapter = new ViewAdapter(context);
	    menuAdapter = new ViewAdapter(context);
	    photosAdapter = new ViewAdapter(context);
	    
	    // The order of addAdapter sets the on-screen order: menu, hours, description, photos,
	    // after any sections the caller added before.
	    this.mergeAdapter.addAdapter(menuAdapter);
	    this.mergeAdapter.addAdapter(timeTableAdapter);
	    this.mergeAdapter.addAdapter(descriptionAdapter);
	    this.mergeAdapter.addAdapter(photosAdapter);
	    
		// execute query for real details
		final String queryMenuServer = getQuery();
		// A null query means the item has no "menu" key or the URL could not be built; then no
		// request runs and only local data is shown.
		if (queryMenuServer != null) {
			customAsyncTask = new CustomAsyncTaskV3(this);
			customAsyncTask.start(queryMenuServer);
		}
		// Renders now from local data; a completed request triggers a second full render through
		// onTaskCompleted.
		updateRestaurant(jitem);
	}
	
	/**
	 * Builds the GET URL; each parameter is added only when non-empty. Example: country "us", PID
	 * "123", no spid and no phone give "&country=us&PID=123&amii=" plus the extra parameter, whose
	 * leading "&" is then dropped.
	 */
	private String getQuery(){
		// JSONObject.opt returns null only for an absent key, so any stored "menu" value, even
		// false or JSON null, lets the request go ahead.
		if (this.jitem.opt("menu") == null) return null;
		String query = "";
		String uri = null; 
		
		if (null != country && country.length() > 0){ 
			query += "&country=" + Uri.encode(country);
		}
		
		final String spid = this.jitem.optString("singlePlatformId", "");
		if (!"".equals(spid)){
			query += "&spid=" + Uri.encode(spid);
		}
		
		final JSONArray contact = jitem.optJSONArray("contactInfo");
		if (contact != null){
			// Only the first contact of Type "P" with a non-empty Attribute is sent; a "P" entry
			// with an empty Attribute is skipped and the search goes on.
			for (int i = 0; i < contact.length(); i++){
				final JSONObject ca = contact.optJSONObject(i);
				if (ca != null && ca.optString("Type").compareTo("P") == 0){
					final String ph = ca.optString("Attribute", "");
					if (!"".equals(ph)){
						query += "&phone=" + Uri.encode(ph);
						break;
					}
				}
			}
		}
   		
		final String pid = this.jitem.optString("PID", "");
		if (!"".equals(pid))
			query += "&PID=" + Uri.encode(pid);
		
		// The extra parameter is appended as returned, without Uri.encode.
		query += "&amii=" + AroundMeApplication.getInstance().getExtraParam(); 
		// The "amii" parameter is always appended, so the query always starts with a spare "&"
		// here, which substring(1) removes.
		if (query.length() > 0){
			query = query.substring(1);
		}
		
		try {
			// The values are escaped above, so a "+" in the phone number is not read as a space;
			// the query is added after the constructor, which would quote its "%" again.
			uri = new URI(scheme, authority, path, null, null).toASCIIString() + "?" + query;
		} catch (URISyntaxException e) { return null;	}
		
		return uri;
	}

	@Override
	public void onTaskCompleted(JSONObject json, Consts.ErrorCode error) {
		if (json == null)
			return;
		JSONArray rslt = json.optJSONArray("result");
		if (rslt == null || rslt.length() == 0) return;
		try {
			// Only the first result element is kept and replaces any earlier one; putOpt stores
			// nothing when that element is not a JSON object.
			jitem.putOpt("restaurantExtra", rslt.optJSONObject(0));
		} catch (JSONException e) {
			Consts.LogE(TAG, "onTaskCompleted");
		}
		
		updateRestaurant(jitem);
	}
	
    /**
     * Called by the owner to end the menu request; does nothing when no request was started.
     */
    public void stopCurrentTask(){
    	if (customAsyncTask != null)
    		customAsyncTask.cancel();
    }
    
	/**
	 * Public so the owner can re-render with new data; each section clears its adapter first, so
	 * repeated calls never duplicate rows.
	 */
	public void updateRestaurant(final JSONObject item){
    	updateDescription(item);
    	updateTimeTable(item);
    	updateMenu(item);
    	updatePhotos(item);
	}
	
	private void updateDescription(final JSONObject item){
		 descriptionAdapter.removeAllViews();
	     if (item == null) {
	    	 finishDescriptionUpdate();
	    	 return;
	     }
	     String description = "";
	     // The fetched "general.desc" text is appended directly after this one with no separator:
	     // "Cozy" and "Bistro" become "CozyBistro".
	     final JSONObject openTable = item.optJSONObject("openTable");
	     if (openTable != null)
	    	 description = openTable.optString("restaurantDescription");
	     
	     final JSONObject menuServer = item.optJSONObject("restaurantExtra");
	     if (menuServer != null){
	    	 final JSONObject general = menuServer.optJSONObject("general");
	    	 if (general != null) 
	    		 description += general.optString("desc");	    	 
	     }
	     
	     // The label and row are added only for non-empty text, so a section with no description
	     // takes no space in the list.
	     if (description.length() > 0){	     
	    	 final View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
	    	 final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
	    	 t.setText(description);	    	 
	    	 descriptionAdapter.addLabel(R.string.description);	    	
	    	 descriptionAdapter.addView(view);
	     }
	     finishDescriptionUpdate();
	}
	
	private void finishDescriptionUpdate(){
		descriptionAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}
	
    /**
     * Picks one source for the hours in priority order: the item's "hoursOfOperations", then the
     * fetched "hours", then the plain "hoursOfOperation" text.
     */
    private void updateTimeTable(final JSONObject item){
    	timeTableAdapter.removeAllViews();
        if (item == null) {
            finishTimeTableUpdate();
            return;
        }
        View view = null;
	    JSONObject openTable = null;
        final JSONObject hours = item.optJSONObject("hoursOfOperations");
        if (hours != null){
        	view = mInflater.inflate(R.layout.detail_timetable, null);
        	fillDetailTimeTableView(view,hours);
        }
        else
        {
        	final JSONObject menuServer = item.optJSONObject("restaurantExtra");
        	if (menuServer != null){
        		final JSONObject hoursMenu = menuServer.optJSONObject("hours");
        		// Once fetched data exists without "hours", the section stays empty and the plain
        		// text is not consulted.
        		if (hoursMenu == null){
        			finishTimeTableUpdate();
        			return;
        		}
        		
	            view = mInflater.inflate(R.layout.detail_timetable, null);
	        	fillDetailTimeTableView(view, hoursMenu);
        	}
	        else {
		        openTable = item.optJSONObject("openTable");
		        if (openTable != null){
		        	String hoursText = openTable.optString("hoursOfOperation");
		        	// The plain text is shown in a simple text row rather than the weekly table.
		        	if (hoursText.length() != 0){
		        	    view = mInflater.inflate(R.layout.detail_item_nopadding, null);
		        	    final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
		        	    t.setText(hoursText);
		        	}
		        } 
	        }
	        
        } 
        if (view != null){
        	timeTableAdapter.addLabel(R.string.hours);
        	timeTableAdapter.addView(view);
        }
        finishTimeTableUpdate();
    }
    
    /**
     * Fills the seven-row table: row 0 is Monday through row 6 Sunday, matching the keys "mon" to
     * "sun" read below.
     */
    private void fillDetailTimeTableView(View view, final JSONObject hours){
        final TextView[][] tv = new TextView[7][2];
        
        // set all textviews
        tv[0][0] = (TextView) view.findViewById(R.id.txt_timetable_mon);
        tv[0][1] = (TextView) view.findViewById(R.id.txt_timetable_mon_time);

        tv[1][0] = (TextView) view.findViewById(R.id.txt_timetable_tue);
        tv[1][1] = (TextView) view.findViewById(R.id.txt_timetable_tue_time);

        tv[2][0] = (TextView) view.findViewById(R.id.txt_timetable_wed);
        tv[2][1] = (TextView) view.findViewById(R.id.txt_timetable_wed_time);

        tv[3][0] = (TextView) view.findViewById(R.id.txt_timetable_thu);
        tv[3][1] = (TextView) view.findViewById(R.id.txt_timetable_thu_time);

        tv[4][0] = (TextView) view.findViewById(R.id.txt_timetable_fri);
        tv[4][1] = (TextView) view.findViewById(R.id.txt_timetable_fri_time);

        tv[5][0] = (TextView) view.findViewById(R.id.txt_timetable_sat);
        tv[5][1] = (TextView) view.findViewById(R.id.txt_timetable_sat_time);

        tv[6][0] = (TextView) view.findViewById(R.id.txt_timetable_sun);
        tv[6][1] = (TextView) view.findViewById(R.id.txt_timetable_sun_time);

        final TextView tvHoliday = (TextView) view.findViewById(R.id.holiday_schedule);
        final String holidaySchedule = hours.optString("holidaySchedule");
        // optString gives "" for a missing key, so the holiday row is hidden with GONE and takes
        // no layout space.
        if (holidaySchedule != null && holidaySchedule.length() > 0){
        	tvHoliday.setText(holidaySchedule);
	        tvHoliday.setVisibility(View.VISIBLE);
        }
        else {
        	tvHoliday.setText("");
	        tvHoliday.setVisibility(View.GONE);
        }
        
        // the shared calendar is moved by getFullDayName, so read today from a fresh one
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
		for (int i = 0; i < 7; i++)
		{
			String start="", end="";
			JSONObject dayHours = null;
			switch (i){
				case 0: {
					dayHours = hours.optJSONObject("mon");
				} break;
				case 1: {
					dayHours = hours.optJSONObject("tue");
				} break;
				case 2: {
					dayHours = hours.optJSONObject("wed");
				} break;
				case 3: {
					dayHours = hours.optJSONObject("thu");
				} break;
				case 4: {
					dayHours = hours.optJSONObject("fri");
				} break;
				case 5: {
					dayHours = hours.optJSONObject("sat");
				} break;
				case 6: {
					dayHours = hours.optJSONObject("sun");
				} break;
			}
			// A missing day becomes an empty object, so both times read as "" and the row shows
			// the closed text.
			if (dayHours == null)
				dayHours = new JSONObject();
			
			start = dayHours.optString("start");
			end = dayHours.optString("end");
			
			String join;
			// Both empty shows closed, only one time shows that time alone, and both give for
			// instance "11:00 - 22:00".
			if (start.length() == 0 && end.length() == 0)
				join = resources.getString(R.string.closed);
			else {
				if (start.length() == 0)
					join = end;
				else {
					if (end.length() != 0)
						join =  start + " - " + end;
					else
						join =  start;
				}
			}
			
			// today is 0 for Sunday up to 6 for Saturday, and (i+1)%7 puts row i on that scale. On
			// a Wednesday DAY_OF_WEEK is 4, today is 3, and row 2 ("wed") turns bold.
			if ((i+1)%7 == today)
			{
				// today's day is shown in bold
				tv[i][0].setTypeface(null, Typeface.BOLD);
				tv[i][1].setTypeface(null, Typeface.BOLD);
			}

			final String day = getFullDayName(i);
			tv[i][0].setText(day);
			tv[i][1].setText(join);
		}
    }
    
    // 1 August 2011 was a Monday, so day 0 maps to Monday
    private static String getFullDayName(int day)
	{
		// Calendar months are zero-based, so 7 is August; adding the row index then moves the date
		// to the weekday for that row.
		calendar.set(2011,7,1,0,0,0);
		calendar.add(Calendar.DAY_OF_MONTH, day);
		// %tA gives the full weekday name in the default locale; the next line uppercases only its
		// first letter.
		String fullDay = String.format("%tA", calendar);
		fullDay = fullDay.substring(0,1).toUpperCase(Locale.getDefault()) + fullDay.substring(1);
		return fullDay;
	}
    
    private void finishTimeTableUpdate(){
		timeTableAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}
    
    /**
     * Combines fetched photos first and then the item's own "photos" into one array, which the
     * gallery receives in full.
     */
    private void updatePhotos(final JSONObject item){
    	photosAdapter.removeAllViews();
	    if (item == null) {
	        finishPhotosUpdate();
	        return;
	    }
	    final JSONArray photos = new JSONArray();
	    
	    final JSONObject requested = item.optJSONObject("restaurantExtra");
	    if (requested != null){
		    final JSONArray menuServer = requested.optJSONArray("photos");
		    if (menuServer != null){
		    	for (int i = 0; i < menuServer.length(); i++)
		    		photos.put(menuServer.opt(i));
		    }
	    }

	    final JSONArray gPlayPhotos = item.optJSONArray("photos");
	    if (gPlayPhotos != null){
	    	for (int i = 0; i < gPlayPhotos.length(); i++)
	    		photos.put(gPlayPhotos.opt(i));
	    }
		    
	    if (photos.length() > 0) {
	    	final JSONObject venueStats = item.optJSONObject("venueStats");
		    // Stays null when the item has no "venueStats"; it is still passed to Trace.traceLink
		    // on click.
		    final String traceLink = venueStats != null ? venueStats.optString("urlPhotos") : null;
	    	final View view = mInflater.inflate(R.layout.photo_gallery, null);
	    	view.setOnClickListener(new View.OnClickListener() {            
	    		@Override
	    		public void onClick(View v) {
	    			Trace.traceLink(traceLink);
					Intent i = new Intent(activity, PhotoGallery.class);
					Bundle bundleObj = new Bundle();
					// The whole combined list is sent as a JSON string, including entries the
					// preview below does not show.
					bundleObj.putString("ArrayListPhoto", photos.toString());
					i.putExtra("Photo", bundleObj);
					activity.startActivityForResult(i, Consts.PHOTO_GALLERY); 
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    		}
	    	});
	    	
	    	// Up to four preview slots; slot index equals list index, so an entry without a URL
	    	// leaves its slot empty instead of moving later photos up.
	    	for (int i = 0; i < 4; i++){
	    		if (i >= photos.length())
	    			break;
	    		JSONObject photo = photos.optJSONObject(i);
	    		if (photo == null || "".equals(photo.optString("url")))
	    			continue;
			    ImageView photoView = null;
			    switch (i){
			    	case 0:
			    		photoView = (ImageView) view.findViewById(R.id.image_photo1);
			    	break;
			    	case 1: 
			    		photoView = (ImageView) view.findViewById(R.id.image_photo2);
			    	break;
			    	case 2: 
			    		photoView = (ImageView) view.findViewById(R.id.image_photo3);
			    	break;
			    	case 3: 
			    		photoView = (ImageView) view.findViewById(R.id.image_photo4);
			    	break;
			    }
			    // AQuery loads the image with memory and file caching, no target width, no
			    // fallback image, and a fade-in.
			    aq.id(photoView).image(photo.optString("url"), true, true, 0, 0, null, android.R.anim.fade_in);
		    }
	    	photosAdapter.addLabel(R.string.photos);
	    	photosAdapter.addView(view);
	    }
	    finishPhotosUpdate();
    }
    
    private void finishPhotosUpdate(){
		photosAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}
    
    /**
     * Shows a menu row when fetched "restaurantMenu" is non-empty and a booking row whenever the
     * item has "openTable", under a single shared label.
     */
    private void updateMenu(final JSONObject item){
    	menuAdapter.removeAllViews();
        if (item == null) {
            finishMenuUpdate();
            return;
        }
        boolean menu = false, booknow = false;
	    final JSONObject requested = item.optJSONObject("restaurantExtra");
	    JSONArray foodMenu = null;
	    if (requested != null){
	    	foodMenu = requested.optJSONArray("restaurantMenu");
	    }
	    final JSONObject openTable = item.optJSONObject("openTable");
	    booknow = (openTable != null);
	    
	    if (foodMenu != null && foodMenu.length() > 0){
	        menu = true;
	    }
	    
	    // A final copy so the click listener below can capture it.
	    final JSONArray restaurantMenu = foodMenu; 
	    if (menu){
		    menuAdapter.addLabel(R.string.restaurants);
		    View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
		    final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
		    t.setText(resources.getString(R.string.menu).toUpperCase(Locale.getDefault()));
		    
		    view.setOnClickListener(new View.OnClickListener() {            
	    		@Override
	    		public void onClick(View v) {
			  		Intent i = new Intent(activity, Menu.class);
			  		Bundle bundleObj = new Bundle();
			  		bundleObj.putString("title", title);
			  		bundleObj.putString("jsonMenu", restaurantMenu.toString());
			  		i.putExtra("Menu", bundleObj);						
			  		activity.startActivityForResult(i, Consts.MENU_PAGE); 
			  		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    		}
  		    });
		    menuAdapter.addView(view);
	    }
	    
	    if (booknow){ 
		    
		    // The label was already added when the menu row exists, so it is added only once.
		    if (!menu)
	   		    menuAdapter.addLabel(R.string.restaurants);
		    
		    View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
		    final TextView t = (TextView) view.findViewById(R.id.detail_item_contents);
		    t.setText(resources.getString(R.string.booknow).toUpperCase(Locale.getDefault()));
		    
		    view.setOnClickListener(new View.OnClickListener() {            
	    		@Override
	    		public void onClick(View v) {
			  		// Reads "openTable" again from the item when clicked, which is the same JSON
			  		// the row was built from.
			  		final JSONObject openTable = item.optJSONObject("openTable");
			  		if (openTable != null){
				  		Intent i = new Intent(activity, CustomWebView.class);
				  		// The restaurant ID is inserted into the booking URL as is, and the page
				  		// opens in the app's own web view.
				  		i.putExtra("uri", Uri.parse("http://mobile.opentable.com/opentable/?restId=" + openTable.optString("restaurantID") + "&ref=REF_ID").toString());
				  		i.putExtra("back", resources.getString(R.string.details));
				  		i.putExtra("title", item.optString("titleNoFormatting"));
				  		activity.startActivityForResult(i, Consts.CUSTOM_WEB_VIEW);
				  		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			  		}
	    		}
  		    });
		    menuAdapter.addView(view);
	    }
	    finishMenuUpdate();
    }
    
    private void finishMenuUpdate(){
		menuAdapter.notifyDataSetChanged();
		mergeAdapter.notifyDataSetChanged();
	}
}
