/*
 * Stand-in for io.glassfy.androidsdk.GlassfyError (Glassfy SDK, not served by any registry here):
 * an error code with a description.
 */
package io.glassfy.androidsdk;

public final class GlassfyError {

	private final GlassfyErrorCode code;
	private final String description;

	public GlassfyError(GlassfyErrorCode code, String description) {
		this.code = code;
		this.description = description;
	}

	public GlassfyErrorCode getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "GlassfyError(" + code + ": " + description + ")";
	}
}
