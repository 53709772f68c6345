/*
 * Stand-in for io.glassfy.androidsdk.model.Permissions (Glassfy SDK, not served by any registry
 * here): the list of permissions the user owns.
 */
package io.glassfy.androidsdk.model;

import java.util.List;

public final class Permissions {

	private final List<Permission> all;

	public Permissions(List<Permission> all) {
		this.all = all;
	}

	public List<Permission> getAll() {
		return all;
	}

	@Override
	public String toString() {
		return "Permissions" + all;
	}
}
