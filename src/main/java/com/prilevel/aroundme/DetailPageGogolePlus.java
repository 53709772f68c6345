/*
 * Shows the first entry of the item's tips array as one tappable row under the googleplustips
 * label, using the same tip layout and FourSquareTips screen as the other tip section. The row is
 * built synchronously from data already in the item. It is added before the adapter is registered
 * with the merge adapter, so no change notification is sent.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailPageGogolePlus {
	private final ViewAdapter tipsAdapter;
	private final LayoutInflater mInflater;
	private final Context context;
	private final JSONObject jitem;
	private final AQuery aq;

	public DetailPageGogolePlus(Context context, JSONObject jitem, MergeAdapter adapter, LayoutInflater mInflater, AQuery aq) {
		this.jitem = jitem;
		this.context = context;
		this.mInflater = mInflater;
		this.aq = aq;
		this.tipsAdapter = new ViewAdapter(context);
		updateTips(jitem);
		adapter.addAdapter(tipsAdapter);
	}
	private void updateTips(final JSONObject jitem) {
		View view = null;
		final JSONArray tips = jitem.optJSONArray("tips");
		// No tips, or a first entry that is not an object, leaves the section empty.
		if (tips == null || tips.length() == 0) {
			return;
		}
		// Only the first tip is shown here; the full list opens in FourSquareTips
		JSONObject tip = tips.optJSONObject(0);
		if (tip == null) {
			return;
		}
		view = mInflater.inflate(R.layout.detail_foursquare_tips, null);
		// A tap passes the whole tips array as a JSON string, plus the item's title, to
		// FourSquareTips; context must be an Activity.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FourSquareTips.class);
				Bundle extras = new Bundle();
				extras.putSerializable("ArrayListTips", tips.toString());
				extras.putString("title", jitem.optString("titleNoFormatting"));
				intent.putExtra("Foursquare_Tips", extras);
				((Activity) context).startActivityForResult(intent, Consts.TIPS);
				((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		TextView labelTips = (TextView) view.findViewById(R.id.foursquare_text_tips);
		labelTips.setLines(2);
		// The tip text is HTML: fromHtml and then toString drop the tags and decode entities, so
		// Good &amp; cheap becomes Good & cheap. setLines fixes the height at two lines.
		labelTips.setText(Html.fromHtml(tip.optString("text")).toString());
		TextView labelFoursquare = (TextView) view.findViewById(R.id.foursquare_text_sub);
		// createdat is in seconds and is scaled to milliseconds for Date. It is shown as the
		// device date and time in the default zone, followed by the word by and the username.
		long datetime = tip.optLong("createdat") * 1000;
		java.text.DateFormat dfs = android.text.format.DateFormat.getDateFormat(context);
		dfs.setTimeZone(TimeZone.getDefault());
		String text = "";
		text += dfs.format(new Date(datetime)) + " ";
		java.text.DateFormat dfsTimeStamp = android.text.format.DateFormat.getTimeFormat(context);
		dfsTimeStamp.setTimeZone(TimeZone.getDefault());
		text += dfsTimeStamp.format(new Date(datetime));
		text += " by ";
		text += tip.optString("username");
		labelFoursquare.setText(text);
		ImageView image = (ImageView) view.findViewById(R.id.foursquare_user_image);
		aq.id(image).image(tip.optString("userphoto"), true, true, 0, R.drawable.icon_user, null, android.R.anim.fade_in);
		tipsAdapter.addLabel(R.string.googleplustips);
		tipsAdapter.addView(view);
	}
}
