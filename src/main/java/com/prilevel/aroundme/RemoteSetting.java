/*
 * startDownload skips the request while the stored time of the last success is recent. Otherwise
 * it builds the settings URL from serverBase and the install id and hands it to CustomAsyncTaskV3
 * with this object as listener, so the reply comes back through onTaskCompleted. The callback
 * copies into the default preferences only the listed server keys that arrive as strings, plus a
 * boolean trace flag, and then stamps the time. Because only a usable reply stamps the time, a
 * failed download is tried again on the next startDownload call.
 */
package com.prilevel.aroundme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Downloads the app's settings (the server base URLs and the trace flag) into the default
 * preferences, at most once every Consts.DOWNLOADREMOTESETTINGHOURS hours.
 */
public class RemoteSetting implements OnTaskCompleted {
	private static final String TAG = "RemoteSetting";

	/**
	 * Time of the last successful download, in the default preferences.
	 */
	private static final String LAST_DOWNLOAD_KEY = "RemoteSettingLastDownload";
	private static final String TRACE_PREF_KEY = "tracePref";

	/**
	 * The server preferences the app reads; only these are taken from the reply.
	 */
	private static final int[] SERVER_KEYS = {
		R.string.pref_Aroundmedb_key,
		R.string.pref_Betadb_key,
		R.string.pref_Booking_key,
		R.string.pref_Cinema_key,
		R.string.pref_Cinemaextra_key,
		R.string.pref_Feedback_key,
		R.string.pref_Foursquare_key,
		R.string.pref_Gas_key,
		R.string.pref_Menu_key,
		R.string.pref_Telegate_key,
		R.string.pref_Wheater_key,
		R.string.pref_Yelp_key,
		R.string.pref_Yext_key
	};

	private final Context context;

	public RemoteSetting(Context context) {
		this.context = context.getApplicationContext();
	}

	public void startDownload() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing time reads as 0, so the first call on a fresh install always downloads.
		long lastDownload = preferences.getLong(LAST_DOWNLOAD_KEY, 0);
		if (System.currentTimeMillis() - lastDownload < Consts.DOWNLOADREMOTESETTINGHOURS * 60 * 60 * 1000L) {
			Consts.LogD(TAG, "Settings downloaded less than " + Consts.DOWNLOADREMOTESETTINGHOURS + " hours ago");
			return;
		}

		String server = serverBase(context);
		if (server == null) {
			return;
		}
		new CustomAsyncTaskV3(this).start(server + "/v1/settings?amii="
				+ AroundMeApplication.getInstance().getExtraParam());
	}

	/**
	 * The scheme and authority of the main server, read as DatabaseGeneral does; null when the
	 * preference is no URI.
	 */
	static String serverBase(Context context) {
		String db = PrefsUtils.getStringFromPreference(R.string.pref_Aroundmedb_key, context,
				R.string.pref_Aroundmedb_def);
		try {
			URI dbURL = new URI(db);
			return dbURL.getScheme() + "://" + dbURL.getAuthority();
		} catch (URISyntaxException e) {
			Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
			return null;
		}
	}

	@Override
	public void onTaskCompleted(JSONObject aroundMeJSONResponse, Consts.ErrorCode errorCode) {
		if (errorCode != Consts.ErrorCode.OK || aroundMeJSONResponse == null) {
			Consts.LogD(TAG, "Settings not downloaded: " + errorCode);
			return;
		}

		JSONObject result = aroundMeJSONResponse.optJSONObject("result");
		if (result == null) {
			Consts.LogD(TAG, "Settings reply without result");
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A key that is missing from the reply or is not a string leaves its stored preference as
		// it was.
		for (int keyId : SERVER_KEYS) {
			String key = context.getString(keyId);
			Object value = result.opt(key);
			if (value instanceof String) {
				Consts.LogD(TAG, key + ": " + value);
				editor.putString(key, (String) value);
			}
		}

		Object trace = result.opt(TRACE_PREF_KEY);
		if (trace instanceof Boolean) {
			// The static flag changes at once, and the stored copy is what AroundMeApplication
			// reads at the next start.
			Consts.tracePref = (Boolean) trace;
			editor.putBoolean(TRACE_PREF_KEY, Consts.tracePref);
		}

		// Written only after a reply with a result, so errors and empty replies never delay the
		// next try.
		editor.putLong(LAST_DOWNLOAD_KEY, System.currentTimeMillis());
		editor.apply();
	}
}
