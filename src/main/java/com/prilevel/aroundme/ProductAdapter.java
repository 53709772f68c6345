/*
 * Fills one vendor product row from a JSON item for the VendorListAdapter base. fillItemView
 * inflates a vendor_product_item view or reuses a recycled one. It shows the item's name, a price
 * subtitle from "cost", and the first "photos" entry as the image, and hides either text view when
 * it is left empty.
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

class ProductAdapter extends VendorListAdapter {


	public ProductAdapter(JSONArray data, String type, LayoutInflater inflater, AQuery aq) {
		super(data, type, inflater, aq);
	}

	@Override
	public View fillItemView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem holder;
		View itemView;

		// Only a view already tagged with a ViewHolderItem is reused; any other convertView is
		// replaced by a newly inflated row.
		boolean reuse = convertView != null ? convertView.getTag() instanceof ViewHolderItem : false;
		if (convertView == null || !reuse) {
		    holder = new ViewHolderItem();
		    itemView = super.getLayoutInflater().inflate(R.layout.vendor_product_item, parent, false);
		    if (itemView != null) {
				holder.mImageView = (ImageView) itemView.findViewById(R.id.image);
				holder.mTitleTextView = (TextView) itemView.findViewById(R.id.title_text);
				holder.mSubTextView = (TextView) itemView.findViewById(R.id.subtitle_text);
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

	    if (item != null) {
	    	title = item.optString("name", "");

	    	JSONArray photos = item.optJSONArray("photos");
	    	// Only the first photo is used; a missing or empty "photos" array leaves the URL
	    	// empty.
	    	if (photos != null && photos.length() > 0) {
		    	photoUrl = photos.optJSONObject(0).optString("url", "");
	    	}

	    	JSONObject costItem = item.optJSONObject("cost");
	    	if (costItem != null) {
		    	// Same cost rule as the menu rows: price "3", rangeTo "4" and unit "each" give "3
		    	// - 4 each", and "other" is used when there is no price.
		    	subTitle = costItem.optString("price", "");
		    	if (subTitle.length() > 0) {
		    		String rangeTo = costItem.optString("rangeTo", "");
		    		if (rangeTo.length() > 0) {
		    			subTitle += " - " + rangeTo;
		    		}
		    	}
		    	else {
		    		subTitle =  costItem.optString("other", "");
		    		if (subTitle.length() <= 0) {
		    			subTitle = "";
		    		}
		    	}
		    	String unit = costItem.optString("unit", "");
		    	if (unit.length() > 0) {
		    		subTitle += " " + unit;
		    	}
	    	}
	    }

	    holder.mTitleTextView.setText(title);
	    holder.mSubTextView.setText(subTitle);

        AQuery aq = this.getaQuery();
        aq.id(holder.mImageView).image(photoUrl, true, true, 0, 0, null, android.R.anim.fade_in);

		// Visibility is set on every bind so a recycled row doesn't keep the previous item's
		// hidden or shown state.
		holder.mTitleTextView.setVisibility((holder.mTitleTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
		holder.mSubTextView.setVisibility((holder.mSubTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);

		return itemView;

	}



	private static class ViewHolderItem {
		ImageView mImageView;
		TextView mTitleTextView;
		TextView mSubTextView;
	}


}
