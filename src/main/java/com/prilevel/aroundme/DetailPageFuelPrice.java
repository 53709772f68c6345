/*
 * Builds a fuel price row from the item's opis object, showing unleaded, midgrade, premium and
 * diesel prices and how long ago the unleaded price was updated. The constructor registers the
 * adapter in the merge adapter before filling it. updateFuelPrice neither clears nor notifies the
 * adapter, so each call appends another label and row.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;

public class DetailPageFuelPrice {
	private final ViewAdapter fuelAdapter;
	private final LayoutInflater mInflater;
	private final Resources resources;
public DetailPageFuelPrice(Activity context, JSONObject jitem, MergeAdapter madapter, LayoutInflater mInflater, Resources resources) {
		this.resources = resources;
		this.mInflater = mInflater;
		this.fuelAdapter = new ViewAdapter(context);
		madapter.addAdapter(this.fuelAdapter);
		updateFuelPrice(jitem);
	}
/**
 * Without an opis object, nothing is added.
 */
public void updateFuelPrice(JSONObject jitem) {
		JSONObject itemOpis = jitem.optJSONObject("opis");
		if (itemOpis != null) {
			View view = mInflater.inflate(R.layout.detail_fuel, null);
			fuelAdapter.addLabel(R.string.fuel_price);
			// The key for each grade comes from CategoryActivityFuel.Type. A missing price reads
			// as an empty string, and that grade's views are left as the layout defines them.
			String priceUnleadedFuel = itemOpis.optString(CategoryActivityFuel.Type.UNLEADED.getTypePrice());
			String priceMidgradeFuel = itemOpis.optString(CategoryActivityFuel.Type.MIDGRADE.getTypePrice());
			String pricePremiumFuel = itemOpis.optString(CategoryActivityFuel.Type.PREMIUM.getTypePrice());
			String priceDieselFuel = itemOpis.optString(CategoryActivityFuel.Type.DIESEL.getTypePrice());
			// The update age is read in whole hours, from the unleaded grade only. From 24 upward
			// it is shown in whole days by integer division, so 50 hours gives 2 days; 1 to 23 is
			// shown as hours; 0 or a missing value gives an empty string.
			int timeAgo = itemOpis.optInt(CategoryActivityFuel.Type.UNLEADED.getTypeUpdated());
			String timeAgoFormated = "";
			if (timeAgo >= 24) {
				int day = timeAgo / 24;
				timeAgoFormated = resources.getQuantityString(R.plurals.day, day, day);
			} else if (timeAgo >= 1) {
				timeAgoFormated = resources.getQuantityString(R.plurals.hour, timeAgo, timeAgo);
			}
			if (!priceUnleadedFuel.equals("")) {
				TextView textUnleadedFuel = (TextView) view.findViewById(R.id.text_item_unleaded_fuel_price);
				// Only the first four characters are shown, after a dollar sign, so 3.459 becomes
				// $3.45; the price string needs at least four characters. The separate last-digit
				// view is then underlined and made visible.
				textUnleadedFuel.setText("$" + priceUnleadedFuel.substring(0, 4));
				TextView textLastDigitUnleadedFuel = (TextView) view.findViewById(R.id.text_item_unleaded_fuel_price_last_digit);
				textLastDigitUnleadedFuel.setPaintFlags(textLastDigitUnleadedFuel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				textLastDigitUnleadedFuel.setVisibility(View.VISIBLE);
			}
			if (!priceMidgradeFuel.equals("")) {
				TextView textMidgradeFuel = (TextView) view.findViewById(R.id.text_item_midgrade_fuel_price);
				textMidgradeFuel.setText("$" + priceMidgradeFuel.substring(0, 4));
				TextView textLastDigitMidgradeFuel = (TextView) view.findViewById(R.id.text_item_midgrade_fuel_price_last_digit);
				textLastDigitMidgradeFuel.setPaintFlags(textLastDigitMidgradeFuel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				textLastDigitMidgradeFuel.setVisibility(View.VISIBLE);
			}
			if (!pricePremiumFuel.equals("")) {
				TextView textPremiumFuel = (TextView) view.findViewById(R.id.text_item_premium_fuel_price);
				textPremiumFuel.setText("$" + pricePremiumFuel.substring(0, 4));
				TextView textLastDigitPremiumFuel = (TextView) view.findViewById(R.id.text_item_premium_fuel_price_last_digit);
				textLastDigitPremiumFuel.setPaintFlags(textLastDigitPremiumFuel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				textLastDigitPremiumFuel.setVisibility(View.VISIBLE);
			}
			if (!priceDieselFuel.equals("")) {
				TextView textDieselFuel = (TextView) view.findViewById(R.id.text_item_diesel_fuel_price);
				textDieselFuel.setText("$" + priceDieselFuel.substring(0, 4));
				TextView textLastDigitDieselFuel = (TextView) view.findViewById(R.id.text_item_diesel_fuel_price_last_digit);
				textLastDigitDieselFuel.setPaintFlags(textLastDigitDieselFuel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				textLastDigitDieselFuel.setVisibility(View.VISIBLE);

			}
			TextView textUpdated = (TextView) view.findViewById(R.id.text_item_updated);
			// The age text is put into the priceupdatedxtimeago string even when it is empty.
			textUpdated.setText(String.format(resources.getString(R.string.priceupdatedxtimeago), timeAgoFormated));
			fuelAdapter.addView(view);
		}
	}
}
