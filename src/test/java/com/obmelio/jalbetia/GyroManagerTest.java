/*
 * Drives GyroManager with made-up rotation readings and checks when movement starts and stops,
 * through the log its movement listener writes. start registers that listener, and also a
 * rotation-vector sensor when asked. rates builds each reading from a running filtered value and a
 * timestamp 0.1 s after the last. Tests assert on the whole log so far, and each test calls start
 * once before any rates call.
 */
package com.obmelio.jalbetia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** GyroManager's movement hysteresis, with readings 0.1 s apart. */
@RunWith(RobolectricTestRunner.class)
public class GyroManagerTest {

    private final GyroManager mGyro = new GyroManager();
    private final StringBuilder mLog = new StringBuilder();
    /**
     * Event time in nanoseconds, moved on by 100000000 per reading, that is 0.1 s.
     */
    private long mTime;
    /**
     * Running value that each reading's raw value is built around; it grows by 0.1 × rate per
     * reading.
     */
    private float mFiltered;
    private final Sensor mSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    private void start(boolean rotationSensor) {
        Context context = RuntimeEnvironment.getApplication();
        if (rotationSensor) {
            // Only with true is the sensor registered, so otherwise the SensorManager has no
            // rotation-vector sensor; mSensor still labels the events either way.
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(mSensor);
        }
        mGyro.setApplicationContext(context);
        mGyro.addMovementListener(new GyroManager.MovementListener() {
            @Override
            public void onMoveStart() {
                mLog.append("start;");
            }

            @Override
            public void onMoveStopped() {
                mLog.append("stop;");
            }
        });
        // One still reading at value 0 comes first, so the tests' first rates call starts from a
        // reading already sent.
        rates(0);
    }

    /** Readings whose low-pass filtered values change at these rates per second. */
    private String rates(float... rates) {
        for (float rate : rates) {
            // The raw value sits 0.2 × rate above the old filtered value, twice the step mFiltered
            // takes: from 0 with rate 1, the reading is 0.2 and mFiltered becomes 0.1.
            float value = mFiltered + 0.2f * rate;
            mFiltered += 0.1f * rate;
            mTime += 100000000L;
            mGyro.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mSensor).setValues(new float[]{value, 0, 0})
                    .setTimestamp(mTime).build());
        }
        // Returns the whole log so far, not just what these readings added.
        return mLog.toString();
    }

    @Test
    public void threeFastReadingsStartMovementAndOneSlowStopsIt() {
        start(true);
        assertEquals("", rates(1, 1));
        // the middle band (0.2 to 0.6) keeps the count
        assertEquals("start;", rates(0.4f, 1));
        assertEquals("start;", rates(1, 0.4f));
        assertEquals("start;stop;", rates(0.1f));
        // a slow reading clears the count
        assertEquals("start;stop;", rates(1, 1, 0.1f, 1, 0.1f));
    }

    @Test
    public void withoutARotationSensorTheMagneticThresholdsApply() {
        start(false);
        assertEquals("", rates(1, 1, 1, 30, 30, 22));
        assertEquals("start;", rates(30));
        assertEquals("start;", rates(22));
        assertEquals("start;stop;", rates(10));
    }
}
