/*
 * Tests for the consent form that appears where GDPR applies, here under the de-rDE locale. setUp
 * launches the main screen, then reads by reflection the private consendDialog field of AroundMe
 * and the webView field of the form, and takes the WebViewClient from that page. The tests call
 * that client directly: onPageFinished shows the form, and shouldOverrideUrlLoading with special
 * asset paths stands in for the form's links and buttons. The result is read from MoPub's consent
 * status and the npa bundle of the Google Play Services adapter.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.prilevel.aroundme.consent.ConsentFormDialog;
import com.prilevel.aroundme.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J11: where GDPR applies, the consent form loads, shows, and the user's answer sets the consent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MainScreenConsentTest {

	private static final String PAGE = "file:///android_asset/consent.html";

	private AroundMe main;
	private ConsentFormDialog form;
	private WebView page;
	private WebViewClient client;

	@Before
	public void setUp() {
		AppState.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
		main = MainScreen.launch().get();
		form = (ConsentFormDialog) field(main, "consendDialog");
		// Without GDPR no form exists, so page and client stay null. Only withoutGdprNoFormIsMade
		// runs with that locale.
		if (form != null) {
			page = (WebView) field(form, "webView");
			client = shadowOf(page).getWebViewClient();
		}
	}

	@Test
	public void theLoadedFormShowsAndYesGrantsConsent() {
		assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
		// The form is built but stays hidden until the page reports it has finished loading.
		assertFalse(form.isShowing());
		client.onPageFinished(page, PAGE);
		assertTrue(form.isShowing());
		// Returning true means the click was handled in the app. Approval closes the form, sets
		// EXPLICIT_YES, leaves no npa bundle and clears the main screen's reference to the form.
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///android_asset/onApprovalClick"));
		assertFalse(form.isShowing());
		assertEquals(ConsentStatus.EXPLICIT_YES, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
		assertNull(GooglePlayServicesAdapterConfiguration.getNpaBundle());
		assertNull(field(main, "consendDialog"));
	}

	@Test
	public void thePrivacyLinkOpensThePolicyAndNoRevokesConsent() {
		client.onPageFinished(page, PAGE);
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///android_asset/privacyPolicy"));
		Intent policy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		// The policy URL carries the "de" locale segment.
		assertEquals("http://www.consent-pages.example/privacy/de/", policy.getDataString());
		// Opening the policy leaves the form open, so the user can still answer.
		assertTrue(form.isShowing());
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///android_asset/onDenialClick"));
		assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
		// Denial records EXPLICIT_NO and an npa bundle with "1".
		assertEquals("1", GooglePlayServicesAdapterConfiguration.getNpaBundle().getString("npa"));
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void withoutGdprNoFormIsMade() {
		assertNull(form);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	/**
	 * Reads a field declared on the owner's runtime class itself; an inherited or missing field
	 * fails the test with an AssertionError.
	 */
	private static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
