/*
 * Base list adapter that shows one JSON array of items, optionally preceded by one section header
 * row. When headerTitle is non-null, position 0 is the header and every item moves down by one,
 * which getCount and getItem both account for. Subclasses draw the item rows in fillItemView and
 * reach the shared inflater and AQuery through the getters.
 */
package com.prilevel.aroundme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class VendorListAdapter extends BaseAdapter {

    private final AQuery aQuery;
    private final String headerTitle;
    private final LayoutInflater layoutInflater;
    private final JSONArray dataSource;

    public VendorListAdapter(JSONArray dataSource, String headerTitle, LayoutInflater inflater, AQuery aq) {
        this.dataSource = dataSource;
        this.headerTitle = headerTitle;
        this.layoutInflater = inflater;
        this.aQuery = aq;
	}

    public AQuery getaQuery() {
        return aQuery;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    @Override
    public int getCount() {
        // For example, three items give 4 rows with a header and 3 without.
        return headerTitle != null ? dataSource.length() + 1 : dataSource.length();
	}

    @Override
    public JSONObject getItem(int position) {
        // With a header, position 0 maps to index -1, and optJSONObject returns null for an
        // out-of-range index, so the header row has no item.
        return headerTitle != null ? dataSource.optJSONObject(position - 1) : dataSource.optJSONObject(position);
	}

    @Override
    public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View view, ViewGroup parent) {
		if (position == 0 && headerTitle != null) {
            // Only a recycled view whose tag is a ViewHolderLabel is reused for the header; any
            // other view is replaced by a fresh inflation.
            boolean isLabelView = view != null ? view.getTag() instanceof ViewHolderLabel : false;

            ViewHolderLabel holder;
            if (view == null || !isLabelView) {
                view = layoutInflater.inflate(R.layout.detail_divider, parent, false /*don't attach*/);
                // Cache the viewHolder so that we don't have to do findViewById repeatedly.
                holder = new ViewHolderLabel();
                if (view != null) {
                    holder.mTitleTextView = ((TextView)view.findViewById(R.id.detail_text_divider));
                    view.setTag(holder);
                }
            } else {
                // Get the ViewHolder from recycled view
                holder = (ViewHolderLabel) view.getTag();
            }
            // Upper-casing uses the default locale.
            holder.mTitleTextView.setText(headerTitle.toUpperCase());
		} else {
            // position is passed on unchanged, so with a header the first item arrives as 1;
            // getItem(position) already applies the shift.
            view = fillItemView(position, view, parent);
		}
		return view;
	}

    public abstract View fillItemView(int position, View view, ViewGroup parent);

    private static class ViewHolderLabel {
        TextView mTitleTextView;
    }
}
