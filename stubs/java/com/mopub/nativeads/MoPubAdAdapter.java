/*
 * Stand-in for com.mopub.nativeads.MoPubAdAdapter (MoPub SDK, retired and not served by any
 * registry here). The real one mixes native ads into the rows of the adapter it wraps; no ad is
 * ever served here, so it shows the wrapped adapter's rows unchanged: count, items, ids, views,
 * view types and enabled state are the wrapped adapter's, and a change the wrapped adapter
 * announces is passed on to this adapter's observers. registerAdRenderer, loadAds and destroy keep
 * nothing.
 */
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class MoPubAdAdapter extends BaseAdapter {

	private final Adapter originalAdapter;

	public MoPubAdAdapter(Activity activity, Adapter originalAdapter, MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
		this.originalAdapter = originalAdapter;
		originalAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void registerAdRenderer(MoPubAdRenderer adRenderer) {
	}

	public void loadAds(String adUnitId, RequestParameters requestParameters) {
	}

	public void destroy() {
	}

	@Override
	public int getCount() {
		return originalAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return originalAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return originalAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return originalAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return originalAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return originalAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return originalAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return originalAdapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !(originalAdapter instanceof ListAdapter) || ((ListAdapter) originalAdapter).areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return !(originalAdapter instanceof ListAdapter) || ((ListAdapter) originalAdapter).isEnabled(position);
	}
}
