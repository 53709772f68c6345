/*
 * Shows a labelled section of video links, taken from a detail object's videos array, inside a
 * shared MergeAdapter. The constructor adds its ViewAdapter once and calls updateVideo, which can
 * be run again to clear and rebuild the rows. Each row logs a trace link and then opens its URL
 * with ACTION_VIEW.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageVideo {
	private final Activity activity;
	private final MergeAdapter madapter;
	private final ViewAdapter videoAdapter;
	private final LayoutInflater mInflater;

	public DetailPageVideo (Activity activity, JSONObject detail, MergeAdapter madapter, LayoutInflater mInflater) {
		this.activity = activity;
		this.madapter = madapter;
		this.mInflater = mInflater;
		videoAdapter = new ViewAdapter(this.activity);						//Initialize video
		madapter.addAdapter(videoAdapter);
		updateVideo(detail);
	}

	/**
	 * Only videos with a non-empty url produce a row; entries that are not objects or have no url
	 * are skipped. A row's text is its description, or the generic video string when the
	 * description is empty.
	 */
	public void updateVideo(JSONObject detail) {
		videoAdapter.removeAllViews();
		JSONArray videos = detail.optJSONArray("videos");
		if (videos != null && videos.length() > 0) {
			// The label is added just before the first row that is actually shown, so a videos
			// array with no usable url leaves the section empty with no label.
			boolean first = true;
			for (int i = 0; i < videos.length(); i++) {
				JSONObject video = videos.optJSONObject(i);
				if (video != null) {
					final String videoUrl = video.optString("url");
					if (videoUrl != null && videoUrl.length() != 0) {
						String description = video.optString("description");
						if (description == null || description.length()==0)
							description = activity.getString(R.string.video);
						View view = mInflater.inflate(R.layout.detail_item_nopadding, null);
						TextView label = (TextView)view.findViewById(R.id.detail_item_contents);
						label.setText(description);
						String traceLink;
						// The trace link is venueStats' urlVideos value, or null when venueStats
						// is absent; every row gets the same value.
						JSONObject venueStats = detail.optJSONObject("venueStats");
						if (venueStats != null) {
							traceLink = venueStats.optString("urlVideos");
						} else {
							traceLink = null;
						}
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Trace.traceLink(traceLink);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(videoUrl));
								// Launches only if some app handles the link, which avoids
								// ActivityNotFoundException.
								if (intent.resolveActivity(activity.getPackageManager()) != null) {
									activity.startActivity(intent);
								}
							}
						};
						view.setOnClickListener(onClickListener);
						
						// Add label, if this is the first item in the list
						if (first) {
							first = false;
							videoAdapter.addLabel(R.string.video);
						}
						videoAdapter.addView(view);
					}
				}
			}
		}
		// Both adapters are notified even when no rows were added, so a section that was filled
		// before is cleared on screen.
		videoAdapter.notifyDataSetChanged();
		madapter.notifyDataSetChanged();

	}
}
