/*
 * Stand-in for com.mopub.common.SdkInitializationListener (MoPub SDK, retired and not served by any
 * registry here): told when MoPub.initializeSdk has finished.
 */
package com.mopub.common;

public interface SdkInitializationListener {
	void onInitializationFinished();
}
