/*
 * Adds a "report a problem" row to a place's detail list, and picks its action from the
 * "webReport" field. When webReport is "1", the row opens an in-app web page with a venue-edit
 * form prefilled from the place data. When webReport is empty and a "PID" is present, the row
 * offers a list of problems and sends the chosen one as a GET request through the app's Volley
 * queue. The scheme and host of both services come from preferences in the constructor; the
 * defaults in the fields stay only if the preference cannot be parsed.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageFeedback {
	private static final String TAG = "DetailPageFeedback";
	
	private static final String flagPath = "/v2/sendfeedback";
	/**
	 * These defaults are replaced in the constructor whenever the feedback preference parses as a
	 * URI.
	 */
	private String flagScheme = "https";
	private String flagAuthority = "feedback-service.example";
	
	private static final String editPath = "/edit_venue";
	private String editScheme = "https";
	private String editAuthority = "venue-edit.example";
	
	/**
	 * Fixed at construction and used in the edit query built on each later update.
	 */
	private final double lat;
	private final double lng;
	private final String country;
	
	private final MergeAdapter madapter;
	private final ViewAdapter feedbackAdapter;
	private final LayoutInflater mInflater;
	private final Activity activity;
	
	public DetailPageFeedback(Activity context, JSONObject currentBusiness, MergeAdapter madapter, LayoutInflater inflater, double lat, double lng, String countryCode) {
		this.activity = context;
		this.madapter = madapter;
		this.mInflater = inflater;
		this.lat = lat;
		this.lng = lng;
		this.country = countryCode;
		final String feedbackPref = PrefsUtils.getStringFromPreference(R.string.pref_Feedback_key, context, R.string.pref_Feedback_def);
		URI uri = null;
		try {
			uri = new URI(feedbackPref);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
		}
		if (uri != null) {
			// Only a parse error keeps the defaults; a value that parses without a scheme or a
			// host sets these fields to null.
			flagScheme = uri.getScheme();
			flagAuthority = uri.getAuthority();
		}
		final String telegatePref = PrefsUtils.getStringFromPreference(R.string.pref_Telegate_key, context, R.string.pref_Telegate_def);
		URI telegateUri = null;
		try {
			telegateUri = new URI(telegatePref);
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
		}
		if (telegateUri != null) {
			editScheme = telegateUri.getScheme();
			editAuthority = telegateUri.getAuthority();
		}
				
		feedbackAdapter = new ViewAdapter(context);
		this.madapter.addAdapter(feedbackAdapter);
		updateClaim(currentBusiness);
	}
	
	public void updateClaim(JSONObject currentBusiness) {
		feedbackAdapter.removeAllViews();
		final String webReport = currentBusiness.optString("webReport");
		// Any non-empty value other than "1" adds no row.
		if (webReport.length() > 0) {
			if ("1".compareTo(webReport) == 0) {
				editVenue(currentBusiness);
			} else {
				// No row, but the rows removed above must leave the list too.
				feedbackAdapter.notifyDataSetChanged();
				madapter.notifyDataSetChanged();
			}
		} else { //no webreport, i can report
			flagVenue(currentBusiness);
		}
	}

	/**
	 * Adds the "feedback" label and a centered text row, and returns the row so the caller can
	 * attach its click action.
	 */
	private View addUI() {
		feedbackAdapter.addLabel(R.string.feedback);
		View viewAdded = mInflater.inflate(R.layout.detail_item_center_no_padding, null);
		TextView tv = (TextView)viewAdded.findViewById(R.id.detail_item_contents);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setText(R.string.reportaproblemwiththislocation);
		feedbackAdapter.addView(viewAdded);
		return viewAdded;
	}
	
	private void flagVenue(JSONObject currentBusiness) {
		final String pid = currentBusiness.optString("PID");
		// Without a PID, the method returns before adding a row.
		if (pid.length() == 0) return;
		
		final View flagView = addUI();
		
		flagView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final AlertDialog.Builder builder = AlertDialogUtils.builder(activity);
				builder.setTitle(R.string.reportaproblemwiththislocation)
				.setNegativeButton(R.string.dialog_cancel, null)
				.setItems(R.array.report_a_problem_choice, new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface dialog, final int which) {
				    	int fbk_code = -1;
				    	// Maps the chosen list position to the code that is sent: 0 sends 0, 1
				    	// sends 2 and 2 sends 1; any other position sends -1.
				    	switch (which) {
				    	case 0: fbk_code = 0; break;
				    	case 1: fbk_code = 2; break;
				    	case 2: fbk_code = 1; break;
				    	}

						// The query is assembled unescaped. The five-argument URI constructor
						// quotes characters that are illegal in a query, so a PID "a b" is sent as
						// "a%20b", while "&" and "=" are kept as separators.
						final String query = "uiid="+AroundMeApplication.getInstance().getAmui()+
				        		"&pid="+pid+
				        		"&fbk_code="+fbk_code;
		        		URI uri = null;
						try {
							uri = new URI(flagScheme, flagAuthority, flagPath, query, null);
						} catch (URISyntaxException e) {
							Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
						}
						// When the URI cannot be built, the link is "" and the request is still
						// queued with it.
						final String link = (uri != null) ? uri.toASCIIString() : "";
						Consts.LogV(TAG, link);

						// Request a string response from the provided URL.
						StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										Consts.LogV(TAG, "Feedback success: "+response);
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Consts.LogV(TAG, "Feedback fail: "+error);
							}
						});
						// Add the request to the RequestQueue.
						AroundMeApplication.getInstance().getRequestQueue().add(stringRequest);
						
						// The choice dialog is closed before the thank-you dialog appears. The
						// request runs asynchronously, so the thanks is shown whatever its
						// outcome.
						if (dialog != null) dialog.dismiss();
						
						final AlertDialog.Builder thanksBuilder = AlertDialogUtils.builder(activity);
						thanksBuilder.setMessage(R.string.thankyouforsubmittingyourfeedback)
				        .setPositiveButton(android.R.string.ok, null);
						final AlertDialog alert = thanksBuilder.create();
						alert.show();
				    }
				});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
		feedbackAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}
	
	private void editVenue(JSONObject currentBusiness) {
		final String pid = currentBusiness.optString("PID");
		// optString gives "" for each missing key, so every field in the query is present, even if
		// empty.
		final String tradeid = currentBusiness.optString("tradeid");
		final String company = currentBusiness.optString("titleNoFormatting");
		final String category = currentBusiness.optString("tradename");
		final String city = currentBusiness.optString("city");
		final String zip = currentBusiness.optString("zipcode");
		final String street = currentBusiness.optString("streetAddress");
		
		String phone_number = "";
		String email = "";
		String homepage = "";
		
		final JSONArray contactInfo = currentBusiness.optJSONArray("contactInfo");
		if (contactInfo != null) {
			for (int i = 0; i < contactInfo.length(); ++i) {
				final JSONObject c = contactInfo.optJSONObject(i); 
				if (c != null) {
					final String type = c.optString("Type");
		    		// Only the first entry of each type is kept: with two "P" entries, the first
		    		// number fills phone_number.
		    		if (type.equals("P") && phone_number.length() == 0) {
		    			phone_number = c.optString("Attribute");
		    		} else if (type.equals("e") && email.length() == 0) {
		    			email = c.optString("Attribute");
		    		} else if (type.equals("u") && homepage.length() == 0) {
		    			homepage = c.optString("Attribute");
		    		}
				}
	    	}
		}
		
		// The query is built once, when the row is bound, from this JSON. Each value is escaped
		// here, so an "&", "=" or "+" in a name or number stays part of its value.
		final String query = "lat="+lat+
				"&lon="+lng+
				"&country="+Uri.encode(country)+
				"&entryid="+Uri.encode(pid)+
				"&tradeid="+Uri.encode(tradeid)+
				"&company="+Uri.encode(company)+
				"&category="+Uri.encode(category)+
				"&zip="+Uri.encode(zip)+
				"&city="+Uri.encode(city)+
				"&street="+Uri.encode(street)+
				"&owner="+true+
				"&homepage="+Uri.encode(homepage)+
				"&email="+Uri.encode(email)+
				"&phone_number="+Uri.encode(phone_number)+
				"&amii="+AroundMeApplication.getInstance().getExtraParam();

		// The row is added only after the query has been built, and its listener captures that
		// query.
		final View editView = addUI();
	
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(final View v) {
        		URI uri = null;
				try {
					// The query is escaped already; the constructor would quote its "%" again.
					uri = new URI(editScheme, editAuthority, editPath, null, null);
				} catch (URISyntaxException e) {
					Consts.LogE(TAG, "URISyntaxException: "+e.getMessage());
				}
				// When the edit URI cannot be built, the tap does nothing.
				if (uri == null) return;
				// The escaped query is joined after "?". lat and lng appear in Java's double form,
				// so 52.5 gives "lat=52.5".
				final String link = uri.toASCIIString() + "?" + query;
				Consts.LogV(TAG, link);
				
	        	final Resources res = activity.getResources();
	        	
	    		// The web view receives a back label, a title and the link, and its result returns
	    		// under CUSTOM_WEB_VIEW.
	    		final Intent i = new Intent(activity, CustomWebView.class);
	    		i.putExtra("back", res.getString(R.string.details));
	    		i.putExtra("title", res.getString(R.string.editvenue));
	    		i.putExtra("uri", link);
	    		activity.startActivityForResult(i, Consts.CUSTOM_WEB_VIEW);
	    		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); 
	        }
	    });
		// Notifies both adapters so the merged list shows the new edit row.
		feedbackAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}
}
