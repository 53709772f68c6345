/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not served by any
 * registry here). Base class of ad listeners; every callback does nothing unless overridden. The
 * stand-in SearchAdView only ever calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
