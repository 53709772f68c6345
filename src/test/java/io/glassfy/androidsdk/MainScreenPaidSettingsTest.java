/*
 * Marks "premium" as owned in Glassfy before the main screen starts, then drives the settings
 * screen through a purchase tap and a restore tap. It checks that the app becomes ad-free, that
 * the purchase box ends up checked and disabled, and that the restore entry is gone, also on a
 * freshly opened settings screen.
 */
package io.glassfy.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import com.prilevel.aroundme.AroundMe;
import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.aroundme.MainScreen;
import com.prilevel.aroundme.R;
import com.prilevel.aroundme.SettingActivity;
import com.prilevel.aroundme.Settle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J7: with the store saying "premium" is owned, restore makes the app ad-free and locks the box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenPaidSettingsTest {

	@After
	public void tearDown() {
		// ownedPermissionIds is static, so clearing it keeps "premium" from reaching later tests
		// in the same JVM.
		Glassfy.ownedPermissionIds.clear();
	}

	@Test
	public void restoreOfAnOwnedPurchaseLocksTheBoxAndRemovesRestore() {
		// The owned id must be in place before startup and before the restore tap, which reads it.
		Glassfy.ownedPermissionIds.add("premium");
		AroundMe main = MainScreen.startInSanFrancisco().get();
		SettingActivity settings = MainScreen.settings(main);
		String purchaseKey = settings.getString(R.string.pref_AdFreePurchase_key);
		String restoreKey = settings.getString(R.string.pref_AdFreeRestore_key);
		// Buying what is already owned does not unlock anything; it only shows a toast that asks
		// the user to restore.
		MainScreen.tapPreference(settings, purchaseKey);
		// Settle.run idles the main looper for 100 ms so that the posted purchase callback and its
		// toast have run.
		Settle.run(100);
		assertEquals(settings.getString(R.string.pleasetrytorestorepurchase), ShadowToast.getTextOfLatestToast());

		MainScreen.tapPreference(settings, restoreKey);
		Settle.run(100);
		assertTrue(AroundMeApplication.getInstance().getAdFree());
		CheckBoxPreference purchase = (CheckBoxPreference) settings.findPreference(purchaseKey);
		assertTrue(purchase.isChecked());
		assertFalse(purchase.isEnabled());
		// A successful restore removes the restore preference from the screen instead of leaving
		// it disabled.
		assertNull(settings.findPreference(restoreKey));

		// Opened again, the screen shows the same.
		settings = MainScreen.settings(main);
		// The reopened screen rebuilds its preferences from the stored ad-free state.
		purchase = (CheckBoxPreference) settings.findPreference(purchaseKey);
		assertTrue(purchase.isChecked());
		assertFalse(purchase.isEnabled());
		assertNull(settings.findPreference(restoreKey));
	}
}
