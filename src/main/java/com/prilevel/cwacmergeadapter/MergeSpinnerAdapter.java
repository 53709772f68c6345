/*
 * Adapts the merged adapter for spinners. A drop-down view is found by walking the pieces and
 * subtracting each piece's count until the position falls inside one. Adding single views is
 * blocked, and the adapter reports only one view type.
 */
package com.prilevel.cwacmergeadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class MergeSpinnerAdapter extends MergeAdapter {
	
	/**
	 * For example, with pieces of sizes 3 and 5, position 4 skips the first piece (4-3=1) and asks
	 * the second piece for its item 1. A position past the total returns null. Each piece is cast
	 * to SpinnerAdapter, so a piece of another type throws ClassCastException.
	 */
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {		
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (((SpinnerAdapter) piece).getDropDownView(position, convertView, parent));
			}

			position -= size;
		}

		return (null);
	}
	
	/**
	 * A Spinner takes only adapters of one view type (apps targeting API 21 or later).
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Each view-adding overload throws, so raw views never enter the pieces list.
	 */
	public void addView(View view) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}

	public void addView(View view, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}

	public void addViews(List<View> views) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}

	public void addViews(List<View> views, boolean enabled) {
		throw new RuntimeException("Not supported with MergeSpinnerAdapter");
	}

}
