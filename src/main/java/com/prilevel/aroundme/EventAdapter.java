/*
 * Renders one event row of a vendor list: a title, a date line and a time line derived from the
 * event's start and end timestamps. fillItemView reuses a recycled row when its tag holds this
 * class's ViewHolderItem. Otherwise it inflates the event layout and caches the row's three text
 * views in a new holder. Any line that ends up empty is hidden.
 */
package com.prilevel.aroundme;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class EventAdapter extends VendorListAdapter {

	public EventAdapter(JSONArray items, String header, LayoutInflater inflater, AQuery aq) {
		super(items, header, inflater, aq);
	}

	/**
	 * getItem and getLayoutInflater come from VendorListAdapter. The tag check stops a recycled
	 * row whose tag holds some other object from being reused here.
	 */
	@Override
	public View fillItemView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;
		boolean rightInstance = (convertView != null)
				&& (convertView.getTag() instanceof ViewHolderItem);
		if ((convertView != null) && rightInstance) {
			viewHolder = (ViewHolderItem) convertView.getTag();
		} else {
			viewHolder = new ViewHolderItem();
			convertView = 
					super.getLayoutInflater().inflate(
							R.layout.vendor_event_item, parent, false);
			if (convertView != null) {
				viewHolder.mTitleTextView = (TextView) convertView
						.findViewById(R.id.title_text);
				viewHolder.mDateTextView = (TextView) convertView
						.findViewById(R.id.sub_text);
				viewHolder.mTimeTextView = (TextView) convertView
						.findViewById(R.id.neighbor_sub_text);
				convertView.setTag(viewHolder);
			}
		}
		JSONObject actual = getItem(position);
		String date = "";
		String time = "";
		String name = "";
		Calendar fromCal = null;
		Calendar toCal = null;
		if (actual != null) {
			name = actual.optString("name", "");
			// Timestamps are in seconds and are converted to milliseconds, so 90 becomes 90000 ms.
			// A value of zero, a negative value or a missing one means that time is absent.
			long starts_utc = actual.optLong("starts_utc", 0);
			if (starts_utc > 0) {
				fromCal = Calendar.getInstance();
				fromCal.setTime(new Date(starts_utc*1000));
			}
			long ends_utc = actual.optLong("ends_utc", 0);
			if (ends_utc > 0) {
				toCal = Calendar.getInstance();
				toCal.setTime(new Date(ends_utc*1000));
			}
			// Whether both times fall on the same day is judged by year and day of year in the
			// device's default time zone, which Calendar.getInstance uses.
			boolean sameDay = false;
			if ((fromCal != null) && (toCal != null))
				sameDay = (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR))
				&& (fromCal.get(Calendar.DAY_OF_YEAR) == toCal.get(Calendar.DAY_OF_YEAR));
			// Same day gives a date plus a 'start - end' time range. Different days give a
			// date-time range in the date line and no time. A start alone gives its date and start
			// time. With no start, both lines stay empty even if an end exists.
			if (fromCal != null) {				//There is from date
				if (sameDay) {					//Same day
					DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
					date = dateFormat.format(fromCal.getTime());
					dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
					time = dateFormat.format(fromCal.getTime()) + " - " + 
							dateFormat.format(toCal.getTime());
				} else if (toCal != null) {
					DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
					date = dateFormat.format(fromCal.getTime()) + " - " +
							dateFormat.format(toCal.getTime());
				} else {
					DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
					date = dateFormat.format(fromCal.getTime());
					dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
					time = dateFormat.format(fromCal.getTime());
				}
			}

		}
		viewHolder.mTitleTextView.setText(name);
		viewHolder.mDateTextView.setText(date);
		viewHolder.mTimeTextView.setText(time);
		// Empty lines are set to GONE so they take no space. Visibility is recomputed on every
		// call, so a recycled row never keeps the previous item's hidden or shown state.
		viewHolder.mTitleTextView.setVisibility((viewHolder.mTitleTextView.getText().length() == 0)? View.GONE : View.VISIBLE);
		viewHolder.mDateTextView.setVisibility((viewHolder.mDateTextView.getText().length() == 0)? View.GONE : View.VISIBLE);
		viewHolder.mTimeTextView.setVisibility((viewHolder.mTimeTextView.getText().length() == 0)? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Keeps a row's text views so that rebinding a recycled row skips findViewById.
	 */
	private static class ViewHolderItem {
		TextView mTitleTextView;
		TextView mDateTextView;
		TextView mTimeTextView;
	}

}
