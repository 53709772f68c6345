/*
 * Tests for the prompts that appear over several app starts: the weather opt-in, the rate prompt,
 * and the remote settings with their message. run destroys any running AroundMe and launches a new
 * one, while preferences survive between runs. That is how launch counts, the rate prompt's
 * first-launch date and downloaded settings carry over. setUp resets AppState, points Host at the
 * stub server and places the device in San Francisco. The weather opt-in is the fragment tagged
 * "dialog" with id 3; the remote message is the fragment tagged "remoteDialog" with id 4.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.prilevel.aroundme.host.Host;
import com.prilevel.consts.Consts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** J8: the weather opt-in; J9: the rate prompt; J10: remote settings and the remote message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenPromptsTest {

	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<AroundMe> running;
	/**
	 * The stub server's base URL. Remote settings are expected to store it under the Yelp key.
	 */
	private String base;

	@Before
	public void setUp() {
		AppState.reset();
		base = Host.pointAtStubServer(app);
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
	}

	/** Ends the running AroundMe, if any, and starts the app again. */
	private AroundMe run() {
		// Stopping the previous instance first means only one AroundMe is alive when the next one
		// launches.
		if (running != null)
			running.pause().stop().destroy();
		running = MainScreen.launch();
		return running.get();
	}

	@Test
	public void theWeatherOptInShowsOnEverySecondRunAfterTheSecondUntilEachKeyWasShown() {
		List<Integer> shown = new ArrayList<>();
		// Over 8 runs the opt-in should show on runs 4 and 6 only. Runs 1 to 3 and 5 show nothing,
		// and after run 6 both flags are set, so runs 7 and 8 show nothing.
		for (int n = 1; n <= 8; n++) {
			AroundMe main = run();
			if (MainScreen.dialogId(main, "dialog") != 3)
				continue;
			shown.add(n);
			AlertDialog optIn = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
			// Run 4 declines and run 6 accepts, so the final state shows that the second answer
			// enabled the weather push.
			MainScreen.click(optIn.getButton(n == 4 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE));
		}
		assertEquals(Arrays.asList(4, 6), shown);
		assertTrue(prefs.getBoolean(Consts.AlertWeaterPush, false) && prefs.getBoolean(Consts.AlertWeaterPush2, false));
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_WeatherSilentPush_key), false));
		// Accepting the opt-in schedules exactly one alarm.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void theRatePromptWaitsForADayAndTwoLaunchesThenOpensTheStore() {
		run();
		AroundMe main = run();
		// Two launches alone are not enough, because less than a day has passed.
		assertNull(rateDialog());
		// A day later (the prompt counts from its first launch):
		SharedPreferences rate = app.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
		// Sets the first launch 25 hours back: 25 × 60 × 60 × 1000 = 90,000,000 ms, which is more
		// than a day.
		rate.edit().putLong("first_launch_date", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
		main = run();
		AlertDialog dialog = rateDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.reviewad), shadowOf(dialog).getMessage().toString());
		MainScreen.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Agreeing to rate opens the store page for the app's package.
		assertEquals("market://details?id=com.prilevel.aroundme", shadowOf(main).getNextStartedActivity().getDataString());
		run();
		// Once the user has agreed, later starts do not prompt again.
		assertNull(rateDialog());
	}

	@Test
	public void remoteSettingsAreStoredOnceInThreeHoursAndTheRemoteMessageShowsOnce() {
		String yelpKey = app.getString(R.string.pref_Yelp_key);
		// An old value is stored first, so the wait below proves the download overwrote it with
		// the stub server's URL.
		prefs.edit().putString(yelpKey, "http://old.example").commit();
		StubServer.reset();
		run();
		assertTrue(Settle.until(() -> base.equals(prefs.getString(yelpKey, null)), 20000));
		// The settings request carries the app's extra parameter as "amii".
		assertTrue(StubServer.requests().contains("/v1/settings?amii=" + AroundMeApplication.getInstance().getExtraParam()));
		// The downloaded message is stored for the next start rather than shown at once.
		assertTrue(Settle.until(() -> prefs.contains("RemoteDialogMessage"), 20000));

		// The next start shows the message that came down (dialog 4), and no new settings download.
		AroundMe main = run();
		DialogFragment message = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("remoteDialog");
		assertEquals(4, message.requireArguments().getInt("id"));
		assertEquals("Welcome! Tap a category to find places near you.",
				shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
		main = run();
		// The message is shown only once, on the start after it arrived.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("remoteDialog"));
		// Three starts made only one settings request, because the next download waits for a
		// three-hour window.
		assertEquals(1, StubServer.requests().stream().filter(r -> r.startsWith("/v1/settings?")).count());
	}

	/**
	 * A rate prompt is a showing AlertDialog whose title is the ratearoundme string.
	 * String.valueOf also covers a null title.
	 */
	private static boolean isRate(Dialog d) {
		return d instanceof AlertDialog && d.isShowing()
				&& RuntimeEnvironment.getApplication().getString(R.string.ratearoundme).equals(String.valueOf(shadowOf(d).getTitle()));
	}

	/**
	 * Returns the first shown dialog that matches isRate, or null when there is none.
	 */
	private static AlertDialog rateDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (isRate(d))
				return (AlertDialog) d;
		}
		return null;
	}
}
