/*
 * Fills a vendor bio row. A recycled row is reused only when it carries this adapter's holder;
 * otherwise vendor_bio_item is inflated and its four child views are cached in a new holder. The
 * item's texts and nested photo URL are then bound, and each empty text view is hidden.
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

/**
 * Fills one vendor bio row from an item's "name", "title", "description" and "photo".
 */
class BioAdapter extends VendorListAdapter {


	public BioAdapter(JSONArray data, String type, LayoutInflater inflater, AQuery aq) {
		super(data, type, inflater, aq);
	}

	@Override
	public View fillItemView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem holder;
		View itemView;

		// A null convertView, or one tagged with anything other than this holder, gets a fresh row
		// instead of a wrong cast.
		boolean reuse = convertView != null ? convertView.getTag() instanceof ViewHolderItem : false;
		if (convertView == null || !reuse) {
		    holder = new ViewHolderItem();
		    itemView = getLayoutInflater().inflate(R.layout.vendor_bio_item, parent, false);
		    if (itemView != null) {
				holder.mImageView = (ImageView) itemView.findViewById(R.id.image);
				holder.mTitleTextView = (TextView) itemView.findViewById(R.id.title_text);
				holder.mSubTextView = (TextView) itemView.findViewById(R.id.subtitle_text);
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
	    String name = "";
	    String title = "";
	    String descriptionText = "";

	    // A null item, or one missing a key, leaves that string empty, so its view is hidden
	    // below.
	    if (item != null) {
	    	name = item.optString("name", "");
	    	title = item.optString("title", "");
	    	descriptionText = item.optString("description", "");

	    	// The photo URL sits in a nested object, for example {"photo": {"url": ...}}; without
	    	// it the URL stays empty.
	    	JSONObject photo = item.optJSONObject("photo");
	    	if (photo != null) {
	    		photoUrl = photo.optString("url", "");
	    	}
	    }

	    holder.mTitleTextView.setText(name);
	    holder.mSubTextView.setText(title);
	    holder.mDescriptionTextView.setText(descriptionText);

	    AQuery aq = this.getaQuery();
	    aq.id(holder.mImageView).image(photoUrl, true, true, 0, 0, null, android.R.anim.fade_in);

		// Visibility is set again on every bind, so a reused row that hid an empty field shows it
		// when the new item has text.
		holder.mTitleTextView.setVisibility((holder.mTitleTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mSubTextView.setVisibility((holder.mSubTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mDescriptionTextView.setVisibility((holder.mDescriptionTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);

		return itemView;

	}


	private static class ViewHolderItem {
		ImageView mImageView;
		TextView mTitleTextView;
		TextView mSubTextView;
		TextView mDescriptionTextView;
	}

}
