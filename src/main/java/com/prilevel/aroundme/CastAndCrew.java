package com.prilevel.aroundme;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cast and crew of a film, started by DetailCinemaItem with the "data" Bundle: "casts" (a JSON
 * array string of {name, character, img}), the optional "crew" ({name, job, img}) and "back".
 * Each group is a section of one merged list, led by its label.
 */
public class CastAndCrew extends ListActivity {
	private static final String TAG = "CastAndCrew";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cast_and_crew);

		LayoutInflater inflater = LayoutInflater.from(this);
		AQuery aq = new AQuery(this);

		Bundle data = getIntent().getBundleExtra("data");

		setTitle(R.string.castandcrew);
		((TextView) findViewById(R.id.main_title)).setText(R.string.castandcrew);

		Button back = (Button) findViewById(R.id.backButton);
		back.setText(data.getString("back"));
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CastAndCrew.this.finish();
			}
		});

		// A group that is missing, unreadable or empty adds no section.
		MergeAdapter adapter = new MergeAdapter();
		JSONArray casts = parseArray(data.getString("casts"));
		if (casts != null && casts.length() > 0) {
			adapter.addAdapter(new PersonAdapter(casts, getString(R.string.cast_cast), "character", inflater, aq));
		}
		JSONArray crew = parseArray(data.getString("crew"));
		if (crew != null && crew.length() > 0) {
			adapter.addAdapter(new PersonAdapter(crew, getString(R.string.cast_crew), "job", inflater, aq));
		}

		ListView lv = getListView();
		lv.setDividerHeight(1);
		lv.setAdapter(adapter);
	}

	/**
	 * Returns null for a null string or one that is not a JSON array.
	 */
	private static JSONArray parseArray(String json) {
		if (json == null) return null;
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			Consts.LogE(TAG, "JSONException: "+e.getMessage());
			return null;
		}
	}

	/**
	 * One row per person: "name", then the value of subtitleKey ("character" or "job"), and the
	 * "img" photo, with the user icon when it is missing.
	 */
	private static class PersonAdapter extends VendorListAdapter {
		private final String subtitleKey;

		PersonAdapter(JSONArray data, String header, String subtitleKey, LayoutInflater inflater, AQuery aq) {
			super(data, header, inflater, aq);
			this.subtitleKey = subtitleKey;
		}

		@Override
		public View fillItemView(int position, View convertView, ViewGroup parent) {
			ViewHolderItem holder;
			View itemView;

			// A recycled view is reused only if its tag is a ViewHolderItem; the header row's
			// view gets a fresh row inflated.
			boolean reuse = convertView != null ? convertView.getTag() instanceof ViewHolderItem : false;
			if (convertView == null || !reuse) {
				holder = new ViewHolderItem();
				itemView = getLayoutInflater().inflate(R.layout.cast_item, parent, false);
				holder.mImageView = (ImageView) itemView.findViewById(R.id.image);
				holder.mTitleTextView = (TextView) itemView.findViewById(R.id.title_text);
				holder.mSubTextView = (TextView) itemView.findViewById(R.id.subtitle_text);
				itemView.setTag(holder);
			}
			else {
				holder = (ViewHolderItem) convertView.getTag();
				itemView = convertView;
			}

			JSONObject item = getItem(position);
			String photoUrl = "";
			String title = "";
			String subTitle = "";
			if (item != null) {
				title = item.optString("name", "");
				subTitle = item.optString(subtitleKey, "");
				photoUrl = item.optString("img", "");
			}

			holder.mTitleTextView.setText(title);
			holder.mSubTextView.setText(subTitle);

			getaQuery().id(holder.mImageView).image(photoUrl, true, true, 0, R.drawable.icon_user, null, android.R.anim.fade_in);

			// Visibility is reset on every bind because rows are recycled; an empty field hides
			// its view.
			holder.mTitleTextView.setVisibility((holder.mTitleTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);
			holder.mSubTextView.setVisibility((holder.mSubTextView.getText().length() == 0) ? View.GONE : View.VISIBLE);

			return itemView;
		}

		private static class ViewHolderItem {
			ImageView mImageView;
			TextView mTitleTextView;
			TextView mSubTextView;
		}
	}
}
