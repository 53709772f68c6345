/*
 * Stand-in for com.google.android.gms.ads.search.SearchAdView (Google Mobile Ads, not served by
 * any registry here). An empty FrameLayout: there is no ad service, so every loadAd ends with
 * AdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL = 3), posted on the main looper; the listener is
 * read when the callback runs. destroy() drops a callback still pending.
 */
package com.google.android.gms.ads.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class SearchAdView extends FrameLayout {

	// AdRequest.ERROR_CODE_NO_FILL: the request was fine but no ad was there to serve.
	private static final int ERROR_CODE_NO_FILL = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;

	public SearchAdView(Context context) {
		super(context);
	}

	// No ad is ever served, so the unit id and size are accepted and not kept.
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(DynamicHeightSearchAdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
