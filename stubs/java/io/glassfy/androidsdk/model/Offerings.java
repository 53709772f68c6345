/*
 * Stand-in for io.glassfy.androidsdk.model.Offerings (Glassfy SDK, not served by any registry
 * here): the list of offerings.
 */
package io.glassfy.androidsdk.model;

import java.util.List;

public final class Offerings {

	private final List<Offering> all;

	public Offerings(List<Offering> all) {
		this.all = all;
	}

	public List<Offering> getAll() {
		return all;
	}
}
