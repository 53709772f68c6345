/*
 * Stand-in for io.glassfy.androidsdk.model.Permission (Glassfy SDK, not served by any registry
 * here): an entitlement the user owns, named by its id.
 */
package io.glassfy.androidsdk.model;

public final class Permission {

	private final String permissionId;

	public Permission(String permissionId) {
		this.permissionId = permissionId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	@Override
	public String toString() {
		return "Permission(" + permissionId + ")";
	}
}
