/*
 * Fills one vendor menu row from a JSON item. fillItemView is called by the VendorListAdapter
 * base; it inflates a vendor_menu_item view or reuses a recycled one, then builds a title, a price
 * subtitle, a calorie footnote, a description and a photo URL. Text views left empty are hidden,
 * and the photo loads in the background through the base class's AQuery.
 */
package com.prilevel.aroundme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;

class MenuAdapter extends VendorListAdapter {


	public MenuAdapter(JSONArray data, String type, LayoutInflater inflater, AQuery aq) {
		super(data, type, inflater, aq);
	}

	@Override
	public View fillItemView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem holder;
		View itemView;

		// A recycled view is reused only when its tag is a ViewHolderItem; a convertView tagged
		// with anything else is ignored and a fresh row is inflated.
		boolean reuse = convertView != null ? convertView.getTag() instanceof ViewHolderItem : false;
		if (convertView == null || !reuse) {
		    holder = new ViewHolderItem();
		    itemView = getLayoutInflater().inflate(R.layout.vendor_menu_item, parent, false);
		    if (itemView != null) {
				holder.mImageView = (ImageView) itemView.findViewById(R.id.image);
				holder.mTitleTextView = (TextView) itemView.findViewById(R.id.title_text);
				holder.mSubTextView = (TextView) itemView.findViewById(R.id.subtitle_text);
				holder.mFootnoteTextView = (TextView) itemView.findViewById(R.id.footnote_text);
				holder.mDescriptionTextView = (TextView) itemView.findViewById(R.id.description_text);
				itemView.setTag(holder);
		    }
		}
		else {
	    	holder = (ViewHolderItem) convertView.getTag();
	    	itemView = convertView;
		}

	    JSONObject item = getItem(position);
	    String photoUrl = "";
	    String title = "";
	    String subTitle = "";
	    String descriptionText = "";
	    String footnote = "";

	    if (item != null) {
	    	title = item.optString("name", "");
	    	descriptionText = item.optString("description", "");

	    	JSONObject object = item.optJSONObject("cost");
	    	if (object != null) {
		    	// The subtitle comes from "cost": the price, plus " - " and "rangeTo" when
		    	// present, or "other" when there is no price, then a space and the unit. For
		    	// example, price "5", rangeTo "8" and unit "lb" give "5 - 8 lb".
		    	subTitle = object.optString("price", "");
		    	if (subTitle.length() > 0) {
		    		String rangeTo = object.optString("rangeTo", "");
		    		if (rangeTo.length() > 0) {
		    			subTitle += " - " + rangeTo;
		    		}
		    	}
		    	else {
		    		subTitle =  object.optString("other", "");
		    		if (subTitle.length() <= 0) {
		    			subTitle = "";
		    		}
		    	}
		    	String unit = object.optString("unit", "");
		    	if (unit.length() > 0) {
		    		subTitle += " " + unit;
		    	}
	    	}

	    	object = item.optJSONObject("calories");
	    	if (object != null) {
	    		// Calories are shown as a footnote: calorie 200 with rangeTo 350 gives "200 - 350
	    		// cal". A zero or missing value is left out, and " cal" is added only if something
	    		// was written.
	    		int calorie = object.optInt("calorie", 0);
	    		if (calorie > 0) {
		    		footnote = String.valueOf(calorie);
	    		}
	    		int rangeTo = object.optInt("rangeTo", 0);
	    		if (rangeTo > 0) {
	    			footnote += " - " + String.valueOf(rangeTo);
	    		}
	    		if (footnote.length() > 0) {
	    			footnote += " cal";
	    		}
	    	}

	    	object = item.optJSONObject("photo");
	    	if (object != null) {
	    		photoUrl = object.optString("url", "");
	    	}
	    }

	    holder.mTitleTextView.setText(title);
	    holder.mSubTextView.setText(subTitle);
	    holder.mDescriptionTextView.setText(descriptionText);
	    holder.mFootnoteTextView.setText(footnote);

	    AQuery aq = this.getaQuery();
	    // The photo loads with memory and file caching and fades in; a target width of 0 asks
	    // AQuery for no downsampling.
	    aq.id(holder.mImageView).image(photoUrl, true, true, 0, 0, null, android.R.anim.fade_in);

		// Visibility is set on every bind, not only when a row is inflated, because a recycled row
		// still has the previous item's visibility state.
		holder.mTitleTextView.setVisibility((holder.mTitleTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mSubTextView.setVisibility((holder.mSubTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mDescriptionTextView.setVisibility((holder.mDescriptionTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mFootnoteTextView.setVisibility((holder.mFootnoteTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);

		return itemView;

	}


	private static class ViewHolderItem {
		ImageView mImageView;
		TextView mTitleTextView;
		TextView mSubTextView;
		TextView mFootnoteTextView;
		TextView mDescriptionTextView;
	}

}
