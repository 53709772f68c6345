/*
 * Draws a circle with an arrow that points from the device's last known location toward a target
 * coordinate. The accelerometer and magnetometer readings feed SensorManager's rotation matrix,
 * and its azimuth is smoothed in update before onDraw rotates the arrow. updateCord sets the
 * target, magnetic declination at the starting location turns the magnetic heading into a true
 * heading, and redraws happen at most once every 100 ms. Sensor listeners are registered in the
 * constructor and again whenever the view becomes visible, and removed when it is hidden or
 * detached.
 */
package com.prilevel.aroundme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CompassView extends View implements SensorEventListener {

    private static final String TAG = "CompassView";

    private final Paint paintArrow;
    private final Paint paintCircle;

    /**
     * The target latitude and longitude in radians, set by updateCord; until it is called both
     * stay at zero.
     */
    private double lat2;
    private double long2;
    /**
     * The smoothed device azimuth in radians, from SensorManager.getOrientation.
     */
    private double direction = 0.0f;
    /**
     * Magnetic declination in degrees at the starting location, added to the heading to turn
     * magnetic north into true north; it is zero when there is no location.
     */
    private float declination;

    private Location loc;

    private final Path path = new Path();

    private long nowTime;
    private long oldTime;

    /**
     * Smoothing factor: each reading moves the heading one tenth of the way toward the new value.
     */
    private static final float alpha = 0.1f;

    private final SensorManager sensorManager;
    private Sensor sensorAccelerometer;
    private Sensor sensorMagneticField;

    private float[] valuesAccelerometer;
    private float[] valuesMagneticField;

    private float[] matrixR;
    private float[] matrixI;
    private float[] matrixValues;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassView(Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintArrow.setColor(ContextCompat.getColor(context, R.color.aroundme_blue_text));

        paintCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setStrokeWidth(2.0f);
        paintCircle.setColor(ContextCompat.getColor(context, R.color.aroundme_blue_text));

        declination = 0.0f;

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        boolean sensorMagneticAvailable = sensorManager.registerListener(this,
                sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
        boolean sensorAccelerometerAvailable = sensorManager.registerListener(this,
                sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // If either sensor is missing, the view hides itself and returns early, leaving the
        // reading arrays null, which onSensorChanged checks before using them.
        if (!sensorMagneticAvailable || !sensorAccelerometerAvailable) {
            setVisibility(GONE);
            return;
        }

        valuesAccelerometer = new float[3];
        valuesMagneticField = new float[3];

        matrixR = new float[16];
        matrixI = new float[16];
        matrixValues = new float[3];

        // The location is read once here, so the declination and the arrow's start point keep that
        // fix for the life of the view.
        final LocationInfo locationInfo = LocationInfo.getLocationInfo();
        loc = locationInfo != null ? locationInfo.getLocation() : null;

        if (loc != null) {
            float lat1 = Double.valueOf(loc.getLatitude()).floatValue();
            float long1 = Double.valueOf(loc.getLongitude()).floatValue();
            float alt1 = Double.valueOf(loc.getAltitude()).floatValue();
            long time = System.currentTimeMillis();
            GeomagneticField field = new GeomagneticField(lat1, long1, alt1, time);

            declination = field.getDeclination();
        }

        oldTime = System.currentTimeMillis();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers in each direction, whatever the measure mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middleX;
        float middleY;
        float radius;
        double degree;

        super.onDraw(canvas);

        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();

        // With no location there is no start point for the bearing, so only the background is
        // drawn.
        if (loc == null) return;

        final double lat1 = Math.toRadians(loc.getLatitude());
        final double long1 = Math.toRadians(loc.getLongitude());

        middleX = width / 2;
        middleY = height / 2;

        // The radius is half the width, so the circle fills the view only when the view is square.
        radius = width / 2;

        final float rotation = Double.valueOf(Math.toDegrees(direction)).floatValue();
        final float arrowAngle = rotation + declination;
        final double a = Math.sin(long1 - long2) * Math.cos(lat2);
        // a and b are the terms of the initial great-circle bearing from the device to the target,
        // and atan2(-a, b) gives that bearing in degrees clockwise from true north.
        final double b = (Math.cos(lat1) * Math.sin(lat2)) - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(long1 - long2));

        // Subtracting the true heading turns the bearing into an angle relative to the top of the
        // view; for example, a target at 90 with the device facing true north (0) gives a 90
        // degree clockwise turn, so the arrow points right.
        degree = Math.toDegrees(Math.atan2(-a, b)) - arrowAngle;

        path.reset();
        // The path is an upward arrow sized in fractions of the view: tip at 21% of the height,
        // head base at 51%, shaft from 45% to 55% of the width, ending at 75%.
        path.moveTo(middleX, (float) (0.21 * height));

        path.lineTo((float) (0.33 * width), (float) (0.51 * height));
        path.lineTo((float) (0.45 * width), (float) (0.51 * height));

        path.lineTo((float) (0.45 * width), (float) (0.75 * height));
        path.lineTo((float) (0.55 * width), (float) (0.75 * height));

        path.lineTo((float) (0.55 * width), (float) (0.51 * height));
        path.lineTo((float) (0.67 * width), (float) (0.51 * height));
        path.close();

        canvas.save();
        // Taking one pixel off the radius keeps the 2-pixel stroke inside the view's edge.
        canvas.drawCircle(middleX, middleY, radius - 1, paintCircle);

        // Rotate our perspective so that the 'top' is facing the current
        // bearing.
        canvas.rotate(Double.valueOf(degree).floatValue(), middleX, middleY);
        canvas.drawPath(path, paintArrow);
        canvas.restore();
    }

    public void update(float direction) {
        nowTime = System.currentTimeMillis();
        // The step is taken the short way round, so readings either side of +-pi (facing south)
        // do not average out to north.
        final double step = direction - this.direction;
        // For example, a heading of 0 and a reading of 0.5 rad move the heading to 0.05 rad; the
        // value can drift outside plus or minus pi, which sin and cos in onDraw handle.
        this.direction += alpha * Math.atan2(Math.sin(step), Math.cos(step));

        // Redraws happen at most once every 100 ms, however often the sensors report.
        if ((nowTime - oldTime) > 100) {
            invalidate();
            oldTime = System.currentTimeMillis();
        }
    }

    public void updateCord(double  lat2, double long2) {
        // Stored in radians, because onDraw passes these values straight to sin and cos.
        this.lat2 = Math.toRadians(lat2);
        this.long2 = Math.toRadians(long2);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // empty stub
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            switch(event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    if(event.values != null) {
                        // The values are copied because the event's array may be reused by the
                        // system after this call.
                        valuesAccelerometer = event.values.clone();
                    }
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    if(event.values != null) {
                        valuesMagneticField = event.values.clone();
                    }
                    break;
            }
        }

        if (valuesMagneticField != null && valuesAccelerometer != null) {
            // getRotationMatrix returns false when the readings cannot give an orientation, for
            // example during free fall, and that sample is then skipped.
            if (SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField)) {
                if (matrixR != null && valuesAccelerometer != null && valuesMagneticField != null) {
                    SensorManager.getOrientation(matrixR, matrixValues);

                    // Index 0 of the orientation is the azimuth, the rotation around the vertical
                    // axis in radians.
                    update(matrixValues[0]);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing both listeners keeps the sensors from reporting to a view that is no longer on
        // screen.
        if (sensorManager != null) {
            if (sensorAccelerometer != null) {
                sensorManager.unregisterListener(this, sensorAccelerometer);
            }

            if (sensorMagneticField != null) {
                sensorManager.unregisterListener(this, sensorMagneticField);
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            // The sensors are fetched again, because the constructor's early return on a missing
            // sensor can leave these fields out of step with the device.
            sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            sensorManager.registerListener(this, sensorMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (sensorManager != null) {
            if (sensorAccelerometer != null) {
                sensorManager.unregisterListener(this, sensorAccelerometer);
            }

            if (sensorMagneticField != null) {
                sensorManager.unregisterListener(this, sensorMagneticField);
            }
        }

        super.onVisibilityChanged(changedView, visibility);
    }
}
