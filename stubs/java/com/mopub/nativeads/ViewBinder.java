/*
 * Stand-in for com.mopub.nativeads.ViewBinder (MoPub SDK, retired and not served by any registry
 * here): made by its Builder for MoPubStaticNativeAdRenderer. No native ad is ever shown, so the
 * layout and view ids are accepted and not kept.
 */
package com.mopub.nativeads;

public final class ViewBinder {

	private ViewBinder() {}

	public static final class Builder {

		public Builder(int layoutId) {
		}

		public Builder mainImageId(int mainImageId) {
			return this;
		}

		public Builder titleId(int titleId) {
			return this;
		}

		public Builder callToActionId(int callToActionId) {
			return this;
		}

		public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder();
		}
	}
}
