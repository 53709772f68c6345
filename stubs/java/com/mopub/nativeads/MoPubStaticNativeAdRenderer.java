/*
 * Stand-in for com.mopub.nativeads.MoPubStaticNativeAdRenderer (MoPub SDK, retired and not served
 * by any registry here). No native ad is ever shown, so it renders nothing.
 */
package com.mopub.nativeads;

public final class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

	public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
	}
}
