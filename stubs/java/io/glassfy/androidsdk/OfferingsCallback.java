/*
 * Stand-in for io.glassfy.androidsdk.OfferingsCallback (Glassfy SDK, not served by any registry
 * here): the answer to Glassfy.offerings, the offerings or an error.
 */
package io.glassfy.androidsdk;

import io.glassfy.androidsdk.model.Offerings;

public interface OfferingsCallback {
	void onResult(Offerings offerings, GlassfyError error);
}
