/*
 * Stand-in for io.glassfy.androidsdk.PermissionsCallback (Glassfy SDK, not served by any registry
 * here): the answer to Glassfy.restore, the owned permissions or an error.
 */
package io.glassfy.androidsdk;

import io.glassfy.androidsdk.model.Permissions;

public interface PermissionsCallback {
	void onResult(Permissions permissions, GlassfyError error);
}
