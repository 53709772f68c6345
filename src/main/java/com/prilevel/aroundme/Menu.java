/*
 * Shows a venue's menu as one scrolling list. onCreate reads a title and a JSON menu string from
 * the "Menu" bundle extra. updateMenu merges the "entries" of every menu object into a single
 * array, which the nested MenuAdapter draws as section headers and priced item rows. The last menu
 * object also supplies a disclaimer and an attribution image; these form a list footer that opens
 * a link when tapped. onStart and onStop bracket the visible period with paired Trace analytics
 * calls.
 */
package com.prilevel.aroundme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends ListActivity {

	/**
	 * Set by updateMenu and passed to the list view as its adapter.
	 */
	private MenuAdapter menuAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_menu);
		final TextView mainTitleTextView = (TextView) findViewById(R.id.main_title);

		JSONArray menuArray = null;
		final Resources resr = this.getResources();

		Intent intent = getIntent();
		// The "Menu" bundle extra must be present, because extras is used below without a null
		// check.
		Bundle extras = intent.getBundleExtra("Menu");
		mainTitleTextView.setText(resr.getString(R.string.menu));

		Button backButton = (Button) findViewById(R.id.backButton);
		// The back button shows the bundle's "title" string, and tapping it just finishes this
		// activity.
		backButton.setText(extras.getString("title"));
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// If the menu JSON is malformed, an empty array is used instead, so the screen still
		// opens, with an empty list.
		try {
			menuArray = new JSONArray(extras.getString("jsonMenu"));
		} catch (JSONException e) {
			menuArray = new JSONArray();
		}
		
		updateMenu(menuArray);
		
	}

	private void updateMenu(JSONArray menuArray) {
		ListView listView = getListView();
		// Dividers are removed so rows sit flush with no separator lines between them.
		listView.setDivider(null);
		listView.setDividerHeight(0);

		AQuery aq = new AQuery(this);

		AbsListView.LayoutParams linearLayoutLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
		LinearLayout footerView = new LinearLayout(this);
		footerView.setLayoutParams(linearLayoutLayoutParams);
		footerView.setGravity(Gravity.CENTER_HORIZONTAL);
		footerView.setOrientation(LinearLayout.VERTICAL);
		// Each padding value is multiplied by Consts.SCALE, and 0.5 is added before the int cast
		// truncates, which rounds to the nearest pixel; with SCALE 1.5, 15 gives 22.5 + 0.5 = 23.
		footerView.setPadding((int) (10 * Consts.SCALE + 0.5f), (int) (15 * Consts.SCALE + 0.5f), (int) (10 * Consts.SCALE + 0.5f), (int) (15 * Consts.SCALE + 0.5f));

		String secureAttributionImageLink = null;

		TextView textViewFooter = new TextView(this);
		ImageView imageViewFooter = new ImageView(this);

		if(menuArray != null){
			JSONObject menuJSONObject = null;
			JSONArray jdishArray = new JSONArray();
			// Each element of the outer array is treated as a menu, and its "entries" are appended
			// in order, so sections from several menus end up in one flat list; elements that are
			// not objects are skipped.
			for (int i = 0; i < menuArray.length(); i++) {
				JSONObject jsonObject = menuArray.optJSONObject(i);
				// menuJSONObject is assigned before the null check, so after the loop it holds
				// only the last element; if that last element is not an object, no footer is
				// built, even when earlier elements were menus.
				menuJSONObject = jsonObject;
				if(jsonObject == null){
					continue;
				}
				JSONArrayConcat(jdishArray, jsonObject.optJSONArray("entries"));
			}
			menuAdapter = new MenuAdapter(jdishArray, this);

			if(menuJSONObject != null){
				// AQuery loads the attribution image in the background with memory and file
				// caching and a fade-in, so the footer can appear before its image does.
				aq.id(imageViewFooter).image(menuJSONObject.optString("secureAttributionImage"), true, true, 0, 0, null, android.R.anim.fade_in);

				// optString returns an empty string rather than null for a missing key, so
				// whenever a last menu object exists the link is non-null and the footer below is
				// added.
				secureAttributionImageLink = menuJSONObject.optString("secureAttributionImageLink");

				//PREPARE FOOTER
				textViewFooter.setText(menuJSONObject.optString("disclaimer"));
				textViewFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				textViewFooter.setTypeface(null, Typeface.ITALIC);
				textViewFooter.setTextColor(Color.GRAY);
				textViewFooter.setGravity(Gravity.CENTER);

				imageViewFooter.setLayoutParams(new AbsListView.LayoutParams((int) (190 * Consts.SCALE + 0.5f), (int) (21 * Consts.SCALE + 0.5f)));
				imageViewFooter.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
		if(secureAttributionImageLink != null){
			if (!secureAttributionImageLink.startsWith("http://") && !secureAttributionImageLink.startsWith("https://")) {
				secureAttributionImageLink = "http://" + secureAttributionImageLink;
			}
			// The anonymous click listener can only capture an effectively final local, which is
			// why the link is copied here.
			final String secureAttributionImageLinkFinal = secureAttributionImageLink;
			footerView.addView(textViewFooter);
			footerView.addView(imageViewFooter);
			footerView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The footer's background is switched to the list selector drawable before the
					// viewer launches, which marks the press visually.
					v.setBackgroundResource(R.drawable.list_selector);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(secureAttributionImageLinkFinal));
					startActivity(intent); 
				}
			});
			// The footer is added before setAdapter, which ListView requires on older Android
			// releases.
			listView.addFooterView(footerView);
		}

		listView.setAdapter(menuAdapter);

	}
	
	/**
	 * Appends every element of array to jdishArray in place; a null array, such as a menu without
	 * "entries", adds nothing.
	 */
	private void JSONArrayConcat(JSONArray jdishArray, JSONArray array) {
		if(array != null){
			for (int i = 0; i < array.length(); i++) {
				jdishArray.put(array.opt(i));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Trace.sendAnalyticsActivityStart(this);
	}

	@Override
	protected void onStop() {
		// The stop event is sent before super.onStop, mirroring onStart, which sends its event
		// after super.onStart.
		Trace.sendAnalyticsActivityStop(this);
		super.onStop();
	}

	/**
	 * Draws the flattened entries with two row layouts. Objects whose "type" is "item" become
	 * list_complex rows with a price; everything else becomes a list_header row. A ViewHolder
	 * stored as each row's tag caches its child views, so recycled rows skip findViewById.
	 */
	private static class MenuAdapter extends BaseAdapter{
		private final JSONArray jdishArray;
		private final LayoutInflater mInflater;
		public MenuAdapter(JSONArray menuArray, final LayoutInflater inflater) {
			jdishArray = menuArray;
			mInflater = inflater;
		}		

		public MenuAdapter(JSONArray menuArray, final Context context) {
			jdishArray = menuArray;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// A null array counts as zero rows.
			return jdishArray != null?jdishArray.length():0;
		}

		@Override
		public Object getItem(int position) {
			return (jdishArray != null)?jdishArray.optJSONObject(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position){
			JSONObject item = (JSONObject) getItem(position);

			if(item != null){
				String type = item.optString("type");
				if(type == null){
					return 0;
				}				
				if("item".equals(type)){
					return 1;
				}
				else if("section".equals(type)){
					return 0;
				}
			}
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			JSONObject item = (JSONObject) getItem(position);
			int viewType = getItemViewType(position);

			// For type 0, any convertView came from a list_header row, so its tag is a plain
			// ViewHolder.
			if(viewType == 0){
				final ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_header, parent, false);
					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.list_header_title);
					holder.caption = (TextView) convertView.findViewById(R.id.list_header_caption);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.title.setText(item.optString("title"));
				holder.caption.setText(item.optString("desc"));
				
				// optString turns a JSON null into the text "null", which is why that literal is
				// checked before hiding the caption.
				if(item.optString("desc").equals("null") || item.optString("desc") == null){
					holder.caption.setVisibility(View.GONE);
				}
				else{
					holder.caption.setVisibility(View.VISIBLE);
				}
				
			}
			else if(getItemViewType(position) == 1){
				final ViewHolderComplex holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_complex, parent, false);
					holder = new ViewHolderComplex();
					holder.title = (TextView) convertView.findViewById(R.id.list_complex_title);
					holder.caption = (TextView) convertView.findViewById(R.id.list_complex_caption);
					holder.price = (TextView) convertView.findViewById(R.id.list_complex_price);


					convertView.setTag(holder);
				} else {
					holder = (ViewHolderComplex) convertView.getTag();
				}				
				holder.title.setText(item.optString("title"));
				holder.caption.setText(item.optString("desc"));
				// In item rows the caption is hidden both for a JSON null, which reads as "null",
				// and for a missing or empty "desc".
				if("null".equals(item.optString("desc")) || item.optString("desc").length() == 0){
					holder.caption.setVisibility(View.GONE);
				}
				else{
					holder.caption.setVisibility(View.VISIBLE);
				}
				// Only the first "prices" entry is shown; a missing array, an empty array, or a
				// first entry that is not an object hides the price view.
				JSONArray pricesArray = item.optJSONArray("prices");
				JSONObject objectPrice = null;
				if(pricesArray != null){
					objectPrice = pricesArray.optJSONObject(0);
				}
				if(objectPrice != null){
					holder.price.setText(objectPrice.optString("price"));
					if("null".equals(objectPrice.optString("price")) || objectPrice.optString("price").length() == 0){
						holder.price.setVisibility(View.GONE);
					}
					else{
						holder.price.setVisibility(View.VISIBLE);
					}
				}
				else{
					holder.price.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		private static class ViewHolder {
			public TextView title;
			public TextView caption;
		}
		private static class ViewHolderComplex extends ViewHolder {
			public TextView price;
		}
	}
}
