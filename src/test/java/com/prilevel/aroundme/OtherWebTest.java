/*
 * Opens CustomWebView and AdsPrivacyActivity under Robolectric and calls their WebViewClient and
 * WebChromeClient callbacks by hand, in the order a loading WebView would. The tests check the
 * progress dialog, the load-timeout and error toasts, and the result that the consent page's links
 * return. Each test builds its own activity, so no state carries from one to the next.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

import stubserver.StubServer;

/** J42 CustomWebView, J46 AdsPrivacyActivity: pages whose WebView callbacks the test plays as the system would. */
@RunWith(RobolectricTestRunner.class)
public class OtherWebTest {

	/** A main-frame request for the url, as the WebView hands it to its client. */
	private static WebResourceRequest request(String url) {
		// A dynamic proxy answers getUrl with the parsed url and every other method with
		// Boolean.TRUE, so boolean queries such as isForMainFrame answer true.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class },
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
	}

	/** The page of the film's website row of DetailCinemaItem, with the extras that row puts. */
	private static CustomWebView openFilmPage() {
		// The CharSequence cast selects the putExtra(String, CharSequence) overload, so the back
		// label travels as a CharSequence, and the back button shows it in the first test.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CustomWebView.class)
				.putExtra("back", (CharSequence) "The Last Lighthouse").putExtra("title", " ")
				.putExtra("uri", StubServer.start() + "/web/film-f101");
		// setup() runs the activity through create, start and resume, so the WebView has been
		// given the url and the progress dialog is up before the test looks.
		return Robolectric.buildActivity(CustomWebView.class, start).setup().get();
	}

	@Test
	public void pageLoadsWithProgressUntilDone() {
		CustomWebView activity = openFilmPage();
		WebView web = activity.findViewById(R.id.webview_hotel_booking);
		assertEquals(StubServer.start() + "/web/film-f101", shadowOf(web).getLastLoadedUrl());
		assertEquals("The Last Lighthouse", ((TextView) activity.findViewById(R.id.backButton)).getText().toString());
		// After setup the latest dialog is the progress dialog, already showing before any
		// callback has arrived.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling onPageStarted, then onProgressChanged, then onPageFinished matches the order a
		// real load produces.
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		// The chrome client passes the percentage straight to the dialog, so 40 in gives 40 out.
		assertEquals(40, progress.getProgress());
		assertTrue(progress.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(progress.isShowing());
		// 21 seconds passes the point, between 19 and 21 seconds, where the second test sees the
		// timeout toast, so no toast here shows that finishing the page stops the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.backButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageThatNeverFinishesOrFailsSaysSo() {
		CustomWebView activity = openFilmPage();
		WebView web = activity.findViewById(R.id.webview_hotel_booking);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// The timer starts at onPageStarted: nothing shows at 19 seconds, and the timeout toast
		// shows by 21.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("The connection timed out.", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());

		// A connection error for the main-frame request, given after the timeout, still gets its
		// own toast.
		client.onReceivedError(web, request(shadowOf(web).getLastLoadedUrl()), new WebResourceError() {
			public int getErrorCode() {
				return WebViewClient.ERROR_CONNECT;
			}

			public CharSequence getDescription() {
				return "net::ERR_CONNECTION_REFUSED";
			}
		});
		// The toast is a fixed prefix joined to the error description with no space between them.
		assertEquals("Sorry, An error occurs!net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void consentLinksReturnTheChoice() {
		// Each choice gets a fresh activity, because the first pass finishes its activity.
		for (boolean approve : new boolean[] { true, false }) {
			AdsPrivacyActivity activity = Robolectric.buildActivity(AdsPrivacyActivity.class).setup().get();
			WebView web = activity.findViewById(R.id.webview_privacy_choice);
			assertEquals("file:///android_asset/consent.html", shadowOf(web).getLastLoadedUrl());
			WebViewClient client = shadowOf(web).getWebViewClient();
			// The policy link is left to the WebView; the two buttons are taken by the screen.
			assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/privacyPolicy")));
			assertFalse(activity.isFinishing());
			String link = approve ? "onApprovalClick" : "onDenialClick";
			assertTrue(client.shouldOverrideUrlLoading(web, request("file:///android_asset/" + link)));
			// Idling runs whatever the link handling posted to the main looper before the test
			// checks that the activity is finishing.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			// The default is the opposite of the expected value, so a missing extra fails the
			// assertion.
			assertEquals(approve, result.getBooleanExtra(AdsPrivacyActivity.PRIVACY_INTENT_CHOICE, !approve));
		}
	}
}
