/*
 * Stand-in for com.mopub.nativeads.MoPubNativeAdPositioning (MoPub SDK, retired and not served by
 * any registry here). serverPositioning() would let the ad server place native ads in a list; the
 * stand-in MoPubAdAdapter places none.
 */
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {

	private MoPubNativeAdPositioning() {}

	public static final class MoPubServerPositioning {
		private MoPubServerPositioning() {}
	}

	public static MoPubServerPositioning serverPositioning() {
		return new MoPubServerPositioning();
	}
}
