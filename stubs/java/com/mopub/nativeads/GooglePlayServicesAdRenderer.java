/*
 * Stand-in for com.mopub.nativeads.GooglePlayServicesAdRenderer (MoPub's AdMob adapter, retired
 * and not served by any registry here). No native ad is ever shown, so it renders nothing.
 */
package com.mopub.nativeads;

public final class GooglePlayServicesAdRenderer implements MoPubAdRenderer {

	public GooglePlayServicesAdRenderer(MediaViewBinder mediaViewBinder) {
	}
}
