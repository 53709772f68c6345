/*
 * The run command (README): starts the app the way its host does, under Robolectric: the
 * manifest's application class AroundMeApplication, then the launcher activity AroundMe, on a
 * device in San Francisco with its servers pointed at the stand-in server of stubs/server. It
 * prints the category rows the main screen shows and saves a screenshot to target/aroundme.png.
 * It draws for real (NATIVE graphics), so it runs in a JVM of its own, not with the tests, which
 * use Robolectric's default graphics. Run it with: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.prilevel.aroundme.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prilevel.aroundme.AroundMe;
import com.prilevel.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		String base = Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		System.out.println("Stand-in server: " + base);
		Host.placeDevice(37.7749, -122.4194, "San Francisco", "US");

		ActivityController<AroundMe> controller = Robolectric.buildActivity(AroundMe.class).setup();
		AroundMe activity = controller.get();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		ListView list = activity.findViewById(R.id.main_list);
		ListAdapter adapter = list.getAdapter();
		System.out.println("AroundMe shows " + adapter.getCount() + " categories:");
		for (int i = 0; i < adapter.getCount(); i++) {
			Bundle row = (Bundle) adapter.getItem(i);
			System.out.println("  " + row.getString("category") + "  (" + row.getString("query") + ")");
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/aroundme.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
