package com.prilevel.aroundme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One section of a detail page: an ordered list of prebuilt Views, every row enabled. Each position
 * always returns its own view, so the rows are never recycled. Callers notify after changing it.
 */
public class ViewAdapter extends MergeAdapter.ViewsAdapter {

	private final Context context;
	private final LayoutInflater inflater;

	public ViewAdapter(Context context) {
		super(new ArrayList<View>(), true);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void addLabel(int resId) {
		addLabel(context.getString(resId));
	}

	/**
	 * Adds a section divider with the text upper-cased in the device's default locale.
	 */
	public void addLabel(String text) {
		View divider = inflater.inflate(R.layout.detail_divider, null);
		TextView label = (TextView) divider.findViewById(R.id.detail_text_divider);
		label.setText(text.toUpperCase(Locale.getDefault()));
		views.add(divider);
	}

	public void addView(View view) {
		views.add(view);
	}

	public void removeAllViews() {
		views.clear();
	}
}
