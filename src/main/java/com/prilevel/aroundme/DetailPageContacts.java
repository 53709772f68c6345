/*
 * Builds the contact rows of a place's detail list from its JSON "contactInfo" array, and makes
 * each row open a web link, start an email or dial a number, depending on the entry's type code.
 * The constructor adds its own ViewAdapter to the shared MergeAdapter and then fills it.
 * updateContacts can be called again with new JSON: it clears the rows and the phone list before
 * rebuilding both. Phone entries are also kept as Bundles, which getPhoneNumbers returns.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageContacts {
	private static final String TAG = "DetailPageContacts";
	
	private final MergeAdapter madapter;
	private final ViewAdapter contactsAdapter;
	private final LayoutInflater mInflater;
	/**
	 * Holds one Bundle per "P" entry, in array order, with the keys "number", "type" and
	 * "statUrl"; updateContacts empties and refills it.
	 */
	private final ArrayList<Bundle> phoneNumbers;
	private final AQuery aq;
	private final Activity context;
	
	public DetailPageContacts(Activity context, JSONObject json, MergeAdapter madapter, AQuery aq, LayoutInflater inflater) {
		this.madapter = madapter;
		this.mInflater = inflater;
		this.context = context;
		this.aq = aq;
		phoneNumbers = new ArrayList<Bundle>();
		contactsAdapter = new ViewAdapter(context);
		// The adapter is added here, once per instance; later updates refill this same adapter
		// instead of adding another.
		madapter.addAdapter(contactsAdapter);
		updateContacts(json);
	}
	
	/**
	 * Holds the values read when the row was bound, so a click acts on that entry's data.
	 */
	private class linkOnClickListener implements View.OnClickListener {
		private final String statUrl;
		private final String url;
		private final String type;
	    public linkOnClickListener(String statUrl, String url, String type) {
	        this.statUrl = statUrl;
	        this.url = url;
	        this.type = type;
	    }

	    @Override
	    public void onClick(View v) {
	    	// The trace runs before the type is checked, so every click is traced, including
	    	// clicks on types that build no intent.
	    	Trace.traceLink(statUrl);
	    	
	    	Intent intent = null;
	    	if (type.compareTo("u") == 0) {
	    		String parsedUrl = url;
	    		if (!parsedUrl.startsWith("http://") && !parsedUrl.startsWith("https://")) {
	    			parsedUrl = "http://"+parsedUrl;
	    		}
	    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parsedUrl));
	    	} else if (type.compareTo("e") == 0) {
		    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		    			"mailto",url, null));
		    	intent = Intent.createChooser(emailIntent, "");
	    	} else if (type.compareTo("P") == 0) {
	    		// Letters are mapped to keypad digits before dialing, so "0800-FLOWERS" becomes
	    		// "0800-3569377".
	    		final String number=PhoneNumberUtils.convertKeypadLettersToDigits(url);
	    		intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
	    	}
	    	// When no installed app can handle the intent, nothing is started, which avoids an
	    	// exception from startActivity.
	    	if (intent != null && intent.resolveActivity(context.getPackageManager())!=null) {
	    		context.startActivity(intent);
	    		context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    	}
	     }
	}
	
	public void updateContacts(JSONObject currentBusiness) {
		contactsAdapter.removeAllViews();
		phoneNumbers.clear();
		// optJSONArray gives null when the key is missing or is not an array; no rows are then
		// added, but the notify calls below still run, so the rows cleared above leave the list.
		final JSONArray contactInfo = currentBusiness.optJSONArray("contactInfo");
		if (contactInfo != null) {
			// A null value here means no row has been added yet, so the "contacts" label is added
			// just before the first non-null entry and never again.
			View viewAdded = null;
			for (int i = 0; i < contactInfo.length(); ++i) {
				final JSONObject contact = contactInfo.optJSONObject(i); 
				if (contact != null) {
					if (viewAdded == null) contactsAdapter.addLabel(R.string.contacts);
					
					final String titleImage = contact.optString("titleImage");
					// optString returns "" for a missing key, so a non-empty "titleImage" picks
					// the image layout and anything else picks the text layout.
					if (titleImage.length() > 0) {
						viewAdded = mInflater.inflate(R.layout.detail_contacts_image, null);
						ImageView img =(ImageView) viewAdded.findViewById(R.id.detail_content_image_contacts);
						// Loads the image through AQuery, cached in memory and on file, with a
						// fade-in.
						aq.id(img).image(titleImage, true, true, 0, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
					} else {
						String titleText = contact.optString("titleText");
						// With no "titleText", the row shows the raw "Attribute": a phone entry
						// with only the Attribute "030 1234" shows that number.
						if (titleText.length() == 0) {
							titleText = contact.optString("Attribute");
						}
						viewAdded = mInflater.inflate(R.layout.detail_contacts, null);
						TextView tv = (TextView)viewAdded.findViewById(R.id.detail_text_contacts);
						tv.setText(titleText);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					}
					
					// Both layouts must contain detail_image_contacts, because the icon is set on
					// it whichever layout was inflated.
					final ImageView image = (ImageView)viewAdded.findViewById(R.id.detail_image_contacts);
					final String url = contact.optString("Attribute");
					final String statUrl = contact.optString("statUrl");
					final String type = contact.optString("Type");
					// The type codes are case-sensitive. "u" gets the link icon, "e" the mail
					// icon, and "P" the phone icon plus a phone-list entry; any other code gets no
					// icon, and its click only traces.
					if (type.compareTo("u") == 0) {
						image.setImageResource(R.drawable.detail_icon_link);
					} else if (type.compareTo("e") == 0) {
						image.setImageResource(R.drawable.detail_icon_mail);
					} else if (type.compareTo("P") == 0) {
						image.setImageResource(R.drawable.detail_icon_phone);
						final Bundle b = new Bundle();
						
						b.putString("number", url);
						b.putString("type", type);
						b.putString("statUrl", statUrl);
						
						phoneNumbers.add(b);
					}
					
					viewAdded.setOnClickListener(new linkOnClickListener(statUrl, url, type));

					contactsAdapter.addView(viewAdded);
				}
			}
		}
		// Both adapters are notified so the merged list recounts its rows after the rebuild.
		contactsAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}

	/**
	 * Returns the field itself, so the caller sees later rebuilds, and any change the caller makes
	 * also changes this list.
	 */
	public ArrayList<Bundle> getPhoneNumbers() {
		return phoneNumbers;
	}
}
