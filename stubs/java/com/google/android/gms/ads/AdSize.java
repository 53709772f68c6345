/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, not served by any registry
 * here). Only the SEARCH size the app passes to SearchAdView exists.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SEARCH = new AdSize();

	private AdSize() {}
}
