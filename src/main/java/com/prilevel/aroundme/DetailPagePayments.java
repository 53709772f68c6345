/*
 * Shows the item's accepted payment types as one comma-separated line under a label.
 * updatePayments clears the adapter first and always notifies it and the merge adapter at the end.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPagePayments {
	private final ViewAdapter paymentsAdapter;
	private final LayoutInflater mInflater;
	private final Activity activity;
	private final MergeAdapter madapter;

	public DetailPagePayments(Activity activity, JSONObject jitem, MergeAdapter madapter, LayoutInflater mInflater) {
		this.activity = activity;
		this.madapter = madapter;
		this.mInflater = mInflater;
		paymentsAdapter = new ViewAdapter(activity);
		madapter.addAdapter(paymentsAdapter);
		updatePayments(jitem);
	}
	public void updatePayments(JSONObject jitem) {
		JSONArray paymentsType;
		String paymentsString = "";
		paymentsAdapter.removeAllViews();
		if ((paymentsType = jitem.optJSONArray("paymentTypes")) != null && paymentsType.length() > 0) {
			for (int i = 0; i < paymentsType.length(); i++) {
				String payment = paymentsType.optString(i);
				if (payment != null && payment.length() > 0) {
					// Each non-empty entry is prefixed with a separator, and the leading two
					// characters are cut afterwards. For example, Visa, an empty entry and Cash
					// give ", Visa, Cash", which becomes "Visa, Cash".
					paymentsString += ", " + payment;
				}
			}
			// If every entry was empty, no label or row is added.
			if (paymentsString.length() >0) {
				paymentsString = paymentsString.substring(2);
				View paymentsView = mInflater.inflate(R.layout.detail_item_nopadding, null);
				TextView methodsText = (TextView) paymentsView.findViewById(R.id.detail_item_contents);
				methodsText.setText(paymentsString);
				paymentsAdapter.addLabel(R.string.paymentmethods);
				paymentsAdapter.addView(paymentsView);
			}
		}
		paymentsAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();
	}

}
