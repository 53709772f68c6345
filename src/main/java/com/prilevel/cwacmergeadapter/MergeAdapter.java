package com.prilevel.cwacmergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several ListAdapters, and single Views, into one list in the order they were added. A
 * change in any piece notifies the whole list.
 */
public class MergeAdapter extends BaseAdapter {

	protected ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

	// Relays a piece's changes, so notifying the piece alone also refreshes the merged list.
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MergeAdapter() {
		super();
	}

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	/**
	 * The view is added as a disabled row: its own click listeners still work, but the list
	 * neither highlights nor reports it.
	 */
	public void addView(View view) {
		addView(view, false);
	}

	public void addView(View view, boolean enabled) {
		ArrayList<View> list = new ArrayList<View>(1);
		list.add(view);
		addViews(list, enabled);
	}

	public void addViews(List<View> views) {
		addViews(views, false);
	}

	public void addViews(List<View> views, boolean enabled) {
		addAdapter(new ViewsAdapter(views, enabled));
	}

	@Override
	public int getCount() {
		int total = 0;
		for (ListAdapter piece : pieces) {
			total += piece.getCount();
		}
		return total;
	}

	/**
	 * Subtracts each piece's count until the position fits: with sizes 3 and 5, position 4 is item
	 * 1 of the second piece. Past the end returns null.
	 */
	@Override
	public Object getItem(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getItem(position);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The sum of the pieces' counts, at least 1. The list reads it once in setAdapter, so every
	 * piece that recycles its rows must be added before that.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 0;
		for (ListAdapter piece : pieces) {
			total += piece.getViewTypeCount();
		}
		return Math.max(total, 1);
	}

	/**
	 * Each piece's types are shifted past the types of the pieces before it. A negative type
	 * (a row never recycled) is passed through unchanged.
	 */
	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.isEnabled(position);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return piece.getView(position, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	/**
	 * Prebuilt views, all enabled or all disabled. Each position always returns its own view, so
	 * the rows are never recycled. A subclass may change the list and then notify.
	 */
	public static class ViewsAdapter extends BaseAdapter {
		protected final List<View> views;
		private final boolean enabled;

		protected ViewsAdapter(List<View> views, boolean enabled) {
			this.views = views;
			this.enabled = enabled;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object getItem(int position) {
			return views.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return enabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}
	}
}
