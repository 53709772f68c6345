package com.prilevel.aroundme;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.prilevel.consts.Consts;

import java.util.UUID;

/**
 * The application: holds the app's single Volley queue, the ad-free state and the install ids,
 * sets the display scale and the trace flag, and starts the ad SDK.
 */
public class AroundMeApplication extends Application {
	private static final String TAG = "AroundMeApplication";

	/**
	 * The application's own preference file. Only setAdFree writes the ad-free flag there, so the
	 * purchase check box of the settings screen, saved in the default preferences, cannot change it.
	 */
	private static final String PREFS_NAME = "AroundMeApplication";
	private static final String AD_FREE_KEY = "adFree";
	private static final String EXTRA_PARAM_KEY = "extraParam";
	private static final String AMUI_KEY = "amui";

	private static AroundMeApplication instance;

	private RequestQueue requestQueue;

	public static AroundMeApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Every dp size in the code is multiplied by this density.
		Consts.SCALE = getResources().getDisplayMetrics().density;
		// RemoteSetting writes "tracePref"; the value of the last download holds until the next one.
		Consts.tracePref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tracePref", false);
		Consts.LogD(TAG, "onCreate scale: " + Consts.SCALE + " tracePref: " + Consts.tracePref);

		MoPub.initializeSdk(this, new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				Consts.LogD(TAG, "MoPub initialized");
				// AroundMe waits for this broadcast to check whether the consent form is needed.
				LocalBroadcastManager.getInstance(AroundMeApplication.this)
						.sendBroadcast(new Intent(Consts.MOPUB_INITIALIZED));
			}
		});
	}

	/**
	 * The one request queue of the app, created on first use.
	 */
	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}

	public boolean getAdFree() {
		return getPrefs().getBoolean(AD_FREE_KEY, false);
	}

	public void setAdFree(boolean adFree) {
		Consts.LogD(TAG, "setAdFree: " + adFree);
		getPrefs().edit()
			.putBoolean(AD_FREE_KEY, adFree)
			.apply();
	}

	/**
	 * The install id sent as "amii" with the server requests.
	 */
	public String getExtraParam() {
		return getInstallId(EXTRA_PARAM_KEY);
	}

	/**
	 * The install id sent as "uiid" with the feedback.
	 */
	public String getAmui() {
		return getInstallId(AMUI_KEY);
	}

	/**
	 * Returns the id kept under key, creating a random one on first use; it then stays the same
	 * until the app's data is cleared.
	 */
	private synchronized String getInstallId(String key) {
		SharedPreferences prefs = getPrefs();
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit()
				.putString(key, id)
				.apply();
		}
		return id;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
}
