/*
 * Abstract callback base for consent-form events; each hook is an empty default, so subclasses
 * override only what they need.
 */
package com.prilevel.aroundme.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userCanceled) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
