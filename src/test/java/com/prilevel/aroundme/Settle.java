package com.prilevel.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as the device would, while background work (Volley, AsyncTask) finishes. */
public final class Settle {

	private Settle() {
	}

	/** Idles the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean until(BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Idles the main looper for the given time. */
	public static void run(long millis) {
		until(() -> false, millis);
	}
}
