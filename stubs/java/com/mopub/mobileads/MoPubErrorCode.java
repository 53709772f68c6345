/*
 * Stand-in for com.mopub.mobileads.MoPubErrorCode (MoPub SDK, retired and not served by any
 * registry here). Only NO_FILL, the error every stand-in banner load ends with.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
