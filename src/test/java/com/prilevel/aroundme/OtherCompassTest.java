package com.prilevel.aroundme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * J50 CompassView. The arrow is read off the drawn pixels, so this class draws for real (NATIVE
 * graphics, a sandbox of its own): it must not load AroundMe, whose native library binds to the
 * first sandbox that loads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherCompassTest {

	/**
	 * Whether the arrow of a 100 px compass points in the given direction: its head, wider than
	 * its shaft, covers both points 8 px either side of the line 10 px out from the centre.
	 */
	private static boolean arrowAt(View compass, int degrees) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(bitmap));
		double sin = Math.sin(Math.toRadians(degrees)), cos = Math.cos(Math.toRadians(degrees));
		int arrow = ContextCompat.getColor(compass.getContext(), R.color.aroundme_blue_text);
		return bitmap.getPixel((int) Math.round(50 + 10 * sin + 8 * cos), (int) Math.round(50 - 10 * cos + 8 * sin)) == arrow
				&& bitmap.getPixel((int) Math.round(50 + 10 * sin - 8 * cos), (int) Math.round(50 - 10 * cos - 8 * sin)) == arrow;
	}

	@Test
	public void compassArrowPointsAtThePlaceTurnedByTheHeading() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		// In Berlin, where a degree taken for a radian turned east into west.
		Location here = new Location("gps");
		here.setLatitude(52.52);
		here.setLongitude(13.405);
		LocationInfo.getLocationInfo().setLocation(here);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CompassView compass = new CompassView(activity);
		compass.updateCord(52.52, 13.455);
		compass.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		compass.layout(0, 0, 100, 100);

		// Heading north (the declination aside): the place due east is to the right.
		assertTrue(arrowAt(compass, 90));
		assertFalse(arrowAt(compass, 270));
		assertFalse(arrowAt(compass, 0));

		// The device lies flat and turns to face east: the place is now straight ahead.
		for (int i = 0; i < 80; i++) {
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).build());
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { -20, 0, -45 }).build());
		}
		assertTrue(arrowAt(compass, 0));
		assertFalse(arrowAt(compass, 90));

		// Facing south, the azimuth read alternates either side of +-pi: the place is to the left.
		for (int i = 0; i < 80; i++) {
			compass.update(i % 2 == 0 ? 3.1f : -3.1f);
		}
		assertTrue(arrowAt(compass, 270));
		assertFalse(arrowAt(compass, 90));
	}
}
