/*
 * Stand-in for com.mopub.nativeads.MediaViewBinder (MoPub SDK, retired and not served by any
 * registry here): made by its Builder for GooglePlayServicesAdRenderer. No native ad is ever shown,
 * so the layout and view ids are accepted and not kept.
 */
package com.mopub.nativeads;

public final class MediaViewBinder {

	private MediaViewBinder() {}

	public static final class Builder {

		public Builder(int layoutId) {
		}

		public Builder mediaLayoutId(int mediaLayoutId) {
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

		public MediaViewBinder build() {
			return new MediaViewBinder();
		}
	}
}
