/*
 * Stand-in for com.mopub.mobileads.MoPubView (MoPub SDK, retired and not served by any registry
 * here). An empty FrameLayout banner: there is no ad service, so every loadAd ends with
 * BannerAdListener.onBannerFailed(this, MoPubErrorCode.NO_FILL), posted on the main looper; the
 * listener is read when the callback runs (the app sets it after loadAd). destroy() drops a
 * callback still pending.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerAdListener bannerAdListener;

	public MoPubView(Context context) {
		super(context);
	}

	// No ad is ever served, so the unit id is accepted and not kept.
	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		bannerAdListener = listener;
	}

	public void loadAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (bannerAdListener != null)
					bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
