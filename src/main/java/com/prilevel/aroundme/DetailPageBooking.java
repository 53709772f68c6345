/*
 * Builds the hotel-booking section of a place detail list from the item's "bookingcom" JSON: a
 * "book now" price row that opens a booking web page, a hotel info row and a photo strip, each
 * under its own label. The constructor registers one ViewAdapter in the shared MergeAdapter, and
 * updateBooking clears and refills it, so a second call replaces the section instead of appending.
 * The stay dates come from the hosting activity's intent extras, not from the JSON.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageBooking {

	private final static String TAG = "DetailPageBooking";

	/**
	 * The section adapter is registered before the first fill so the notifications sent by
	 * updateBooking reach the merged list.
	 */
	public DetailPageBooking(final Activity activity, JSONObject item,
			MergeAdapter mAdapter, LayoutInflater layoutInflater,
			Resources res, AQuery aq) {
		this.mInflater = layoutInflater;
		this.resources = res;
		this.context = activity;
		this.aq = aq;
		dAdapter = mAdapter;
		bookingAdapter = new ViewAdapter(activity);
		mAdapter.addAdapter(bookingAdapter);

		updateBooking(item);

	}

	/**
	 * Adds the label and clickable price row only when both "bookingcom" and
	 * "bookingcom_availableprices" exist; if either is missing, there is no book-now row.
	 */
	private void updateBookNow(final JSONObject item) {
		final JSONObject booking = item.optJSONObject("bookingcom");
		if (booking == null) {
			return;
		}


            final String n_night= context.getIntent().getStringExtra("n_nights");
            // "start_date" is read as epoch milliseconds in string form and "n_nights" as a
            // decimal integer string, so both extras must be present and numeric.
            final long dateMillis = Long.parseLong(context.getIntent().getStringExtra("start_date"));

            final Calendar checkin = Calendar.getInstance();
            checkin.setTimeInMillis(dateMillis);

            final Calendar checkout = Calendar.getInstance();
            // Checkout is checkin plus whole 24-hour days, e.g. 3 nights adds 3 × 86,400,000 =
            // 259,200,000 ms.
            long checkoutmillis = dateMillis + (Integer.parseInt(n_night ) * 86400000L);
            checkout.setTimeInMillis(checkoutmillis);

			final JSONObject availableJson = item
					.optJSONObject("bookingcom_availableprices");
			if (availableJson == null) {
				return;
			}

			bookingAdapter.addLabel(R.string.booknow);
			View bookNow = mInflater.inflate(R.layout.detail_hotel_booknow, null);
			bookNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date date = new Date(dateMillis);

					URI uri = null;
					final String query;

                    final String path = "/book.html";
                    final String host = "secure.booking.com";

                    query = "lang=" + Locale.getDefault().getLanguage()
                            + "&hostname=m.booking.com" + "&aid=YOUR_AFFILIATE_ID&" +"hotel_id=" + booking.optString("hotel_id")
                            + "&stage=0&interval=" + n_night +"&checkin=" + sdf.format(date) + "&stid=YOUR_STID";

					try {
						// The multi-argument URI constructor quotes characters that are illegal in
						// each component, and toASCIIString below escapes non-ASCII ones; on a
						// syntax error the tap only logs.
						uri = new URI("https", host, path, query, "");
					} catch (URISyntaxException e) {
						Consts.LogE(TAG, e.getMessage());
					}

					if (uri != null) {
						Intent i = new Intent(context,
								CustomWebView.class);
						String title = resources.getString(R.string.bookhotel);
						i.putExtra("back",
								context.getTitle());
						i.putExtra("title", title);
						i.putExtra("uri", uri.toASCIIString());
						context.startActivityForResult(i, Consts.CUSTOM_WEB_VIEW);
						context.overridePendingTransition(
								R.anim.slide_in_right,
								R.anim.slide_out_left);

					}
				}
			});


			// Stays empty when the currency code is unknown or missing, because
			// Currency.getInstance rejects it with IllegalArgumentException, so the price then
			// shows without a symbol.
			String priceSymbol = "";
			try {
				final Currency currency = Currency.getInstance(booking.optString("currencycode"));
				priceSymbol = currency.getSymbol();
			} catch (IllegalArgumentException e) {
				Consts.LogE(TAG, "Detail booking currecy not supported: " + e.getMessage());
			}

			TextView subTitle = (TextView) bookNow
					.findViewById(R.id.txt_bookNowSubtitle);

            String availableFrom = "";
            String pricesForNights = "";

                availableFrom = String.format(resources.getString(R.string.roomsavailablefrom), priceSymbol,
                        availableJson.optInt("min_total_price")) + "\n";

            // The night count both picks the plural form and fills the first format argument; the
            // checkin and checkout Calendars fill the date placeholders.
            pricesForNights = resources.getQuantityString(
                                                        R.plurals.pricesforxnight_dd_mmm_dd_mmm,
                                                        Integer.parseInt(n_night),
                                                        Integer.parseInt(n_night),
                                                        checkin, checkout);

			subTitle.setText(availableFrom + (pricesForNights));

			bookingAdapter.addView(bookNow);

	}

	/**
	 * Shows the hotel row only when "desc" is present and not JSON null; the photo, review and
	 * facilities are then filled from whatever else "bookingcom" holds.
	 */
	private void updateHotelInfo(final JSONObject item) {
		final JSONObject booking = item.optJSONObject("bookingcom");
		if (booking == null) {
			return;
		}
		if (booking.isNull("desc")) {
			return;
		}
		View hotelView = mInflater.inflate(R.layout.detail_hotel, null);
		ImageView image_hotel = (ImageView) hotelView
				.findViewById(R.id.image_hotel);
		TextView text_hotel_review = (TextView) hotelView
				.findViewById(R.id.text_hotel_review);
		TextView text_hotel_details = (TextView) hotelView
				.findViewById(R.id.text_hotel_details);
		TextView text_hotel_facilities = (TextView) hotelView
				.findViewById(R.id.text_hotel_facilities);

		aq.id(image_hotel).image(booking.optString("photo_url"),
				true, true, 0, 0, null, android.R.anim.fade_in);

		// A review score of 0, which optInt also returns when the key is missing, hides the review
		// line.
		if (booking.optInt("review_score") != 0) {

			// review_nr picks the plural form and is also the second format argument, after the
			// score.
			String review = resources.getQuantityString(R.plurals.ratedbyreviewonbookingcom, booking.optInt("review_nr"), booking.optInt("review_score"),booking.optInt("review_nr"));

			text_hotel_review.setText(review);
		}
		String desc = booking.optString("desc");
		if (desc != null) {
			text_hotel_details.setText(desc);
		}

		// Each facility id adds a leading ", " and a final "." follows, e.g. ids [a, b] give ", a,
		// b." and substring(2) leaves "a, b."; an empty ids array gives "." alone, which the
		// length check keeps hidden.
		String facilities = "";

		JSONObject facilitiesJson = booking.optJSONObject("facilities");
		if (facilitiesJson != null) {
			JSONArray facilitiesIds = facilitiesJson.optJSONArray("ids");
			if (facilitiesIds != null) {
				for (int i = 0; i < facilitiesIds.length(); i++) {
					facilities += ", " + facilitiesIds.optString(i);
				}
				facilities += ".";
			}
		}
		if (facilities.length() > 2) {
			text_hotel_facilities.setText(facilities.substring(2));
		}
		bookingAdapter.addLabel(R.string.hotel);
		bookingAdapter.addView(hotelView);
	}

	/**
	 * Fills at most four fixed image slots from the first four "photos" entries, leaving a slot
	 * blank when its entry is not an object or has an empty url; a tap on the strip sends the full
	 * array to the gallery.
	 */
	private void updateHotelImage(final JSONObject item) {
		final JSONObject booking = item.optJSONObject("bookingcom");
		if (booking == null) {
			return;
		}
		final JSONArray photos = booking.optJSONArray("photos");
		if (photos == null || photos.length() == 0) {
			return;
		}

		View photoGallery = mInflater.inflate(R.layout.photo_gallery, null);
		ImageView photo;

		photoGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, PhotoGallery.class);
				Bundle b = new Bundle();
				b.putString("ArrayListPhoto", photos.toString());
				i.putExtra("Photo", b);
				context.startActivity(i);

			}
		});

		for (int j = 0; j < 4 && j < photos.length(); j++) {
			Consts.LogV("PHOTO", photos + "");
			JSONObject p = photos.optJSONObject(j);
			if (p == null) {
				continue;
			}
			if (p.optString("url").equals("")) {
				continue;
			}
			photo = null;
			switch (j) {
			case 0:
				photo = (ImageView) photoGallery
						.findViewById(R.id.image_photo1);
				break;
			case 1:
				photo = (ImageView) photoGallery
						.findViewById(R.id.image_photo2);
				break;
			case 2:
				photo = (ImageView) photoGallery
						.findViewById(R.id.image_photo3);
				break;
			case 3:
				photo = (ImageView) photoGallery
						.findViewById(R.id.image_photo4);
				break;
			}
			aq.id(photo).image(p.optString("url"), true, true, 0, 0,
					null, AQuery.FADE_IN, 1.0f);

		}

		bookingAdapter.addLabel(R.string.hotelphotos);
		bookingAdapter.addView(photoGallery);

	}
	
	/**
	 * Clears the section, then adds rows in the fixed order book-now, hotel, photos; a null item
	 * leaves the section empty but still notifies so old rows disappear.
	 */
	public void updateBooking(JSONObject item) {
		bookingAdapter.removeAllViews();
		
		if(item != null){
			updateBookNow(item);
			updateHotelInfo(item);
			updateHotelImage(item);
		}
		
		finishUpdate();
	}
	
	/**
	 * The section adapter is notified before the merge adapter so the merged list recounts with
	 * the section's new rows.
	 */
	public void finishUpdate(){
		bookingAdapter.notifyDataSetChanged();
		dAdapter.notifyDataSetChanged();
	}

	private final ViewAdapter bookingAdapter;
	private final AQuery aq;
	private final MergeAdapter dAdapter;
	private final Activity context;
	private final LayoutInflater mInflater;
	private final Resources resources;

}
