/*
 * Stand-in for io.glassfy.androidsdk.Glassfy (Glassfy in-app purchase SDK, not served by any
 * registry here). A billing stand-in that answers unpaid:
 * - offerings() lists one offering "premium" with one SKU "premium_sku";
 * - purchase() never buys anything: it ends with GlassfyErrorCode.StoreError, or with
 *   ProductAlreadyOwned when the "premium" permission is already owned;
 * - restore() reports the owned permissions, which are none.
 * Every callback is posted on the main looper.
 *
 * Test-only way to be paid: the owned permission ids are kept in the package-private static set
 * ownedPermissionIds. Nothing in main code adds to it (purchase never does, and no public member
 * reaches it); only a test in this package (src/test/java/io/glassfy/androidsdk/...) can fill it,
 * e.g. Glassfy.ownedPermissionIds.add("premium"), and should clear it afterwards, since it is static
 * and outlives one test.
 */
package io.glassfy.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.glassfy.androidsdk.model.Offering;
import io.glassfy.androidsdk.model.Offerings;
import io.glassfy.androidsdk.model.Permission;
import io.glassfy.androidsdk.model.Permissions;
import io.glassfy.androidsdk.model.Sku;

public final class Glassfy {

	private static final String PREMIUM = "premium";

	// Filled only by tests in this package; see the comment at the top.
	static final Set<String> ownedPermissionIds = new LinkedHashSet<>();

	private Glassfy() {}

	public static void offerings(final OfferingsCallback callback) {
		final Offerings offerings = new Offerings(Collections.singletonList(
				new Offering(PREMIUM, Collections.singletonList(new Sku("premium_sku")))));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(offerings, null);
			}
		});
	}

	public static void purchase(Activity activity, Sku sku, final PurchaseCallback callback) {
		final GlassfyError error = ownedPermissionIds.contains(PREMIUM)
				? new GlassfyError(GlassfyErrorCode.ProductAlreadyOwned, "The product is already owned")
				: new GlassfyError(GlassfyErrorCode.StoreError, "The store is not available");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(null, error);
			}
		});
	}

	public static void restore(final PermissionsCallback callback) {
		List<Permission> owned = new ArrayList<>();
		for (String id : ownedPermissionIds)
			owned.add(new Permission(id));
		final Permissions permissions = new Permissions(owned);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(permissions, null);
			}
		});
	}
}
