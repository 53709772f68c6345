/*
 * Stand-in for com.mopub.nativeads.RequestParameters (MoPub SDK, retired and not served by any
 * registry here): a native-ad request made by its Builder, naming the assets wanted. The stand-in
 * MoPubAdAdapter loads nothing, so the assets are accepted and not kept.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public final class RequestParameters {

	public enum NativeAdAsset {
		TITLE,
		MAIN_IMAGE,
		CALL_TO_ACTION_TEXT
	}

	private RequestParameters() {}

	public static final class Builder {

		public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
			return this;
		}

		public RequestParameters build() {
			return new RequestParameters();
		}
	}
}
