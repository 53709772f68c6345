package com.prilevel.aroundme;

import static com.prilevel.aroundme.CategoryScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
public class CategoryExploreTest {
	@Test
	public void mapRecreate() {
		AroundMe main = sanFrancisco();
		ActivityController<CategoryActivityHotel> c = Robolectric.buildActivity(CategoryActivityHotel.class, tap(main, "hotel")).setup();
		settle();
		c.get().findViewById(R.id.search_button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.segmented_button_satellite).performClick();
		clockUntil(() -> !popup.isShowing());
		MapView mv = c.get().findViewById(R.id.category_map);
		System.out.println("before: map vis " + mv.getVisibility() + " list vis " + list(c.get()).getVisibility());
		c.recreate();
		settle();
		Settle.run(200);
		mv = c.get().findViewById(R.id.category_map);
		GoogleMap[] m = new GoogleMap[1];
		mv.getMapAsync(g -> m[0] = g);
		Settle.run(50);
		System.out.println("after: map vis " + mv.getVisibility() + " list vis " + list(c.get()).getVisibility() + " markers " + m[0].getMarkers().size() + " type " + m[0].getMapType());
		c.get().findViewById(R.id.search_button).performClick();
		PopupWindow p2 = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		RadioGroup g = p2.getContentView().findViewById(R.id.segment_radio_map_type);
		System.out.println("checked " + (g.getCheckedRadioButtonId() == R.id.segmented_button_satellite));
		p2.getContentView().findViewById(R.id.segmented_button_satellite).performClick();
		Settle.run(50);
		System.out.println("after tap satellite: map vis " + mv.getVisibility());
	}
}
