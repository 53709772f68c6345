/*
 * Stand-in for io.glassfy.androidsdk.model.Transaction (Glassfy SDK, not served by any registry
 * here): a completed purchase and the permissions it granted. The stand-in never completes one.
 */
package io.glassfy.androidsdk.model;

public final class Transaction {

	private final Permissions permissions;

	public Transaction(Permissions permissions) {
		this.permissions = permissions;
	}

	public Permissions getPermissions() {
		return permissions;
	}
}
