/*
 * Stand-in for io.glassfy.androidsdk.model.Sku (Glassfy SDK, not served by any registry here): a
 * product that can be bought, named by its id.
 */
package io.glassfy.androidsdk.model;

public final class Sku {

	private final String skuId;

	public Sku(String skuId) {
		this.skuId = skuId;
	}

	public String getSkuId() {
		return skuId;
	}
}
