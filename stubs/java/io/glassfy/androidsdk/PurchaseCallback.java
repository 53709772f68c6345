/*
 * Stand-in for io.glassfy.androidsdk.PurchaseCallback (Glassfy SDK, not served by any registry
 * here): the answer to Glassfy.purchase, a transaction or an error.
 */
package io.glassfy.androidsdk;

import io.glassfy.androidsdk.model.Transaction;

public interface PurchaseCallback {
	void onResult(Transaction transaction, GlassfyError error);
}
