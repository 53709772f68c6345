/*
 * Stand-in for com.mopub.common.MoPub (MoPub SDK, retired and not served by any registry here).
 * initializeSdk finishes on the main looper (posted): it then creates the one PersonalInfoManager,
 * marks the SDK initialized and calls the listener. Until then getPersonalInformationManager()
 * returns null and isSdkInitialized() false. A new initializeSdk call (a new Application, as under
 * Robolectric between tests) first drops the earlier state, then initializes again.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {

	private static PersonalInfoManager sPersonalInfoManager;
	private static boolean sSdkInitialized;

	private MoPub() {}

	public static void initializeSdk(Context context, final SdkInitializationListener listener) {
		sSdkInitialized = false;
		sPersonalInfoManager = null;
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				sPersonalInfoManager = new PersonalInfoManager(appContext);
				sSdkInitialized = true;
				if (listener != null)
					listener.onInitializationFinished();
			}
		});
	}

	public static boolean isSdkInitialized() {
		return sSdkInitialized;
	}

	public static PersonalInfoManager getPersonalInformationManager() {
		return sPersonalInfoManager;
	}
}
