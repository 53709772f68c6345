package com.prilevel.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenSamsungScratchTest {
	@Test
	public void scratch() {
		System.out.println("SCRATCH SAMSUNG_APPS_VERSION=" + BuildConfig.SAMSUNG_APPS_VERSION);
		AroundMe main = MainScreen.startInSanFrancisco().get();
		SettingActivity s = MainScreen.settings(main);
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			System.out.println("SCRATCH row " + i + ": " + (o instanceof Preference ? ((Preference) o).getKey() + " '" + ((Preference) o).getTitle() + "'" : String.valueOf(o)));
		}
		main.finish();
		RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE).edit().putLong("first_launch_date", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		AroundMe second = MainScreen.launch().get();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				System.out.println("SCRATCH dialog '" + shadowOf(d).getTitle() + "'");
				if ("Rate this app".equals(String.valueOf(shadowOf(d).getTitle()))) {
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					System.out.println("SCRATCH rate -> " + shadowOf(second).getNextStartedActivity());
				}
			}
		}
	}
}
