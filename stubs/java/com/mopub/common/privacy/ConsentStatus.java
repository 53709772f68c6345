/*
 * Stand-in for com.mopub.common.privacy.ConsentStatus (MoPub SDK, retired and not served by any
 * registry here): the consent states the stand-in PersonalInfoManager keeps. POTENTIAL_WHITELIST is
 * never set by the stand-in; the app only compares against it.
 */
package com.mopub.common.privacy;

public enum ConsentStatus {
	EXPLICIT_YES,
	EXPLICIT_NO,
	UNKNOWN,
	POTENTIAL_WHITELIST
}
