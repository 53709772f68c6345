/*
 * Stand-in for com.google.android.gms.ads.search.DynamicHeightSearchAdRequest (Google Mobile Ads,
 * not served by any registry here). A search-ad request made by its Builder. No ad is ever served,
 * so only the query and the network-extras bundles are kept (getters for tests); the styling
 * setters accept their values and keep nothing.
 */
package com.google.android.gms.ads.search;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class DynamicHeightSearchAdRequest {

	private final String query;
	private final Map<Class<?>, Bundle> networkExtras;

	private DynamicHeightSearchAdRequest(Builder builder) {
		query = builder.query;
		networkExtras = new HashMap<>(builder.networkExtras);
	}

	public String getQuery() {
		return query;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
		return networkExtras.get(adapterClass);
	}

	public static final class Builder {

		private String query;
		private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

		public Builder setQuery(String query) {
			this.query = query;
			return this;
		}

		public Builder setChannel(String channel) {
			return this;
		}

		public Builder setNumber(int number) {
			return this;
		}

		public Builder setCssWidth(int width) {
			return this;
		}

		public Builder setIsSellerRatingsEnabled(boolean enabled) {
			return this;
		}

		public Builder setIsSiteLinksEnabled(boolean enabled) {
			return this;
		}

		public Builder setFontSizeTitle(float size) {
			return this;
		}

		public Builder setFontSizeDomainLink(float size) {
			return this;
		}

		public Builder setFontSizeAttribution(float size) {
			return this;
		}

		public Builder setFontSizeDescription(float size) {
			return this;
		}

		public Builder setColorText(String color) {
			return this;
		}

		public Builder setColorTitleLink(String color) {
			return this;
		}

		public Builder setColorBackground(String color) {
			return this;
		}

		public Builder setColorDomainLink(String color) {
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			networkExtras.put(adapterClass, extras);
			return this;
		}

		public DynamicHeightSearchAdRequest build() {
			return new DynamicHeightSearchAdRequest(this);
		}
	}
}
