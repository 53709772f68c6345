/*
 * Opens category screens whose query fails and checks the message that appears in the list's
 * place. Each test first calls AppState.reset, so no location or singleton from an earlier test
 * leaks in. The first test points the server address preference at three failing targets in turn:
 * a port nothing listens on, the stub server told to fail, and the stub server told to hold the
 * request. The second test uses locations that the stub server refuses or has nothing for.
 */
package com.prilevel.aroundme;

import static com.prilevel.aroundme.CategoryScreens.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import stubserver.StubServer;

/** J25: a failed query shows its message in place of the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
public class CategoryErrorsTest {

	/**
	 * Both the HTTP 500 case and the stalled request end in this same message.
	 */
	private static final String SERVER = "The server is not responding. Please check your internet connection.";

	@Before
	public void setUp() {
		AppState.reset();
	}

	/** No connection, a server error and a server that never finishes each end in their message. */
	@Test
	public void failedConnectionsShowTheirMessage() throws Exception {
		AroundMe main = sanFrancisco();
		String key = main.getString(R.string.pref_Aroundmedb_key);
		// Binding to port 0 lets the system pick a free port, and the try block closes the socket
		// again, so the port is known but nothing listens on it.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// commit writes synchronously, so the screen opened on the next line already reads the new
		// address.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, "http://127.0.0.1:" + closedPort).commit();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		assertEquals("No information can be downloaded because the device is not connected to the internet.", message(screen));
		assertEquals(View.GONE, screen.findViewById(R.id.search_button).getVisibility());
		// start returns the stub server's base address, which becomes the server address for the
		// rest of the test.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, StubServer.start()).commit();

		StubServer.failNext(500);
		screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		assertEquals(SERVER, message(screen));

		// Clears what the stub server recorded, so requests below counts only this screen's calls.
		StubServer.reset();
		StubServer.pendNext(1);
		// Built directly rather than through open, so the test can advance the clock itself until
		// the message appears.
		CategoryActivityGeneral waiting = Robolectric.buildActivity(CategoryActivityGeneral.class, tap(main, "bar")).setup().get();
		assertTrue(clockUntil(() -> message(waiting) != null));
		assertEquals(SERVER, message(waiting));
		// More than one request to the held path shows the screen asked again before it gave up
		// with the message.
		assertTrue(requests("/v1/pending").size() > 1);
	}

	/** A point outside the served countries gets "not supported" (HTTP 423); Denver has no place. */
	@Test
	public void unsupportedCountryAndNoResultShowTheirMessage() {
		AroundMe main = main(48.8566, 2.3522, "Paris", "FR");
		assertEquals("This country is not supported yet.", message(open(CategoryActivityGeneral.class, tap(main, "bar"))));
		CategoryActivityHotel hotels = open(CategoryActivityHotel.class, tap(main, "hotel"));
		assertEquals("This country is not supported yet.", message(hotels));
		// An unsupported country hides the hotel bar, while a stay with no hotel keeps it (see
		// CategoryFuelHotelTest).
		assertEquals(View.GONE, hotels.findViewById(R.id.bottomBar).getVisibility());

		main = main(39.7392, -104.9903, "Denver", "US");
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		assertEquals("No results found.", message(screen));
		// A category query with no result offers no add-business button; only a free search does.
		assertNull(screen.findViewById(R.id.add_your_buiness_btn));
	}
}
