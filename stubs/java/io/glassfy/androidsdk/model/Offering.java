/*
 * Stand-in for io.glassfy.androidsdk.model.Offering (Glassfy SDK, not served by any registry
 * here): an offering id and the SKUs it offers.
 */
package io.glassfy.androidsdk.model;

import java.util.List;

public final class Offering {

	private final String offeringId;
	private final List<Sku> skus;

	public Offering(String offeringId, List<Sku> skus) {
		this.offeringId = offeringId;
		this.skus = skus;
	}

	public String getOfferingId() {
		return offeringId;
	}

	public List<Sku> getSkus() {
		return skus;
	}
}
