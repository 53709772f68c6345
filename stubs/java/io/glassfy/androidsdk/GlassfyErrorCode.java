/*
 * Stand-in for io.glassfy.androidsdk.GlassfyErrorCode (Glassfy SDK, not served by any registry
 * here). StoreError is the general failure the stand-in's purchases end with.
 */
package io.glassfy.androidsdk;

public enum GlassfyErrorCode {
	ProductAlreadyOwned,
	UserCancelPurchase,
	StoreError
}
