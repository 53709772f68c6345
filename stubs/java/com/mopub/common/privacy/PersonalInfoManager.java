/*
 * Stand-in for com.mopub.common.privacy.PersonalInfoManager (MoPub SDK, retired and not served by
 * any registry here). Keeps the user's consent in its own preferences file "mopub_privacy_prefs",
 * so it outlives a restart as the real SDK's does: UNKNOWN until grantConsent (EXPLICIT_YES) or
 * revokeConsent (EXPLICIT_NO). gdprApplies() is computed on each call from the default locale's
 * country: true in the EU/EEA and GB, else false (never null). shouldShowConsentDialog() is true
 * while GDPR applies and consent is UNKNOWN.
 */
package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class PersonalInfoManager {

	private static final String PREFS_NAME = "mopub_privacy_prefs";
	private static final String KEY_CONSENT_STATUS = "consent_status";

	// EU member states, the other EEA states (IS, LI, NO) and GB.
	private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
			"IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
			"IS", "LI", "NO", "GB"));

	private final SharedPreferences prefs;

	public PersonalInfoManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public Boolean gdprApplies() {
		return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
	}

	public ConsentStatus getPersonalInfoConsentStatus() {
		return ConsentStatus.valueOf(prefs.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
	}

	public boolean shouldShowConsentDialog() {
		return gdprApplies() && getPersonalInfoConsentStatus() == ConsentStatus.UNKNOWN;
	}

	public void grantConsent() {
		prefs.edit().putString(KEY_CONSENT_STATUS, ConsentStatus.EXPLICIT_YES.name()).apply();
	}

	public void revokeConsent() {
		prefs.edit().putString(KEY_CONSENT_STATUS, ConsentStatus.EXPLICIT_NO.name()).apply();
	}
}
