package com.prilevel.util;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;

public class MoPubUtil {
	
	private MoPubUtil() {}

	/**
	 * Returns whether or not consent for collecting information is available.
	 * 
	 * @return
	 *	<br>- <code>true</code>: GDPR does not apply, or the consent status is EXPLICIT_YES or POTENTIAL_WHITELIST.
	 *	<br>- <code>false</code>: The personal information manager or the GDPR applicability is unknown, or consent is missing.
	 */
	public static boolean canCollectPersonalInformation() {
		PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
		if (personalInfoManager == null) return false;

		Boolean gdprApplies = personalInfoManager.gdprApplies();
		// Unknown GDPR applicability counts as no consent.
		if (gdprApplies == null) return false;

		// Where GDPR does not apply, the consent status is not consulted.
		if (!gdprApplies) return true;

		ConsentStatus currentStatus = personalInfoManager.getPersonalInfoConsentStatus();
		return currentStatus.equals(ConsentStatus.EXPLICIT_YES) || currentStatus.equals(ConsentStatus.POTENTIAL_WHITELIST);
	}
}
