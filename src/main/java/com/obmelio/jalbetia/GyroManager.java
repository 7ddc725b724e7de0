/*
 * Detects when the device starts and stops moving, and tracks its screen orientation and tilt.
 * Rotation-vector readings, or magnetic-field readings where no rotation-vector sensor exists, are
 * smoothed and turned into a rate of change. Repeated readings above the upper threshold mark
 * movement, a reading below the lower threshold marks a stop, and registered MovementListeners
 * hear each change once. An OrientationEventListener maps the device angle to one of four states,
 * which are pushed to PhiCamera and FaceDetectorAndroid. An OrientationSensorListener reads
 * accelerometer and magnetic data into the shared arrays here and stores roll and azimuth back;
 * setApplicationContext must run before start.
 */
package com.obmelio.jalbetia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.ArrayList;

class GyroManager implements SensorEventListener {

    private static final String TAG = "Gyro";

    private static final float UPPER_THRESHOLD = 0.6f;
    private static final float LOWER_THRESHOLD = 0.2f;

    private static final float UPPER_THRESHOLD_MAGNETIC = 25.0f;
    private static final float LOWER_THRESHOLD_MAGNETIC = 20.0f;

    /**
     * Zero, so the first stopped call with a positive time step ends movement.
     */
    private static final float NO_MOVE_TIME_THRESHOLD = 0f;
    /**
     * Movement starts on the third reading above the upper threshold counted since the last
     * reading below the lower one.
     */
    private static final int MOVE_COUNTER_THRESHOLD = 2;

    private static final float FILTER_CONSTANT = 1f;
    private static final float FILTER_CONSTANT_DIV = 2f;

    private static final float NS2S = 1.0f / 1000000000.0f;

    /**
     * A single shared instance, created eagerly; getInstance always returns it.
     */
    private static GyroManager instance = new GyroManager();

    private SensorManager mSensorManager;

    private boolean running;
    private boolean moving;
    private Sensor rotationSensor;
    private float upperThreshold;
    private float lowerThreshold;
    private long timestamp;
    private ArrayList<MovementListener> movementListeners = new ArrayList<MovementListener>();

    OrientationEventListener orientationEventListener;
    /**
     * One of 0..3; the orientation listener sets it and OrientationSensorListener reads it to
     * remap angles.
     */
    int orientationState = 0;

    private float stopCounter = 0f;
    private int moveCounter = 0;
    private float lastVals[] = new float[3];
    private float filteredVals[] = new float[3];

    // Latest readings and results of the OrientationSensorListener, which fills them.
    float gravity[] = new float[3];
    float magnetic[] = new float[3];
    float rotationMatrix[] = new float[9];
    float orientation[] = new float[3];
    private int roll;
    private int zRotation;
    private OrientationSensorListener orientationSensorListener = new OrientationSensorListener(this);




    public static GyroManager getInstance() {
        return instance;
    }

    public void setApplicationContext(Context context) {
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        upperThreshold = UPPER_THRESHOLD;
        lowerThreshold = LOWER_THRESHOLD;

        // fall back to the magnetic field sensor, with its own thresholds
        if(rotationSensor == null)
        {
            rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            upperThreshold = UPPER_THRESHOLD_MAGNETIC;
            lowerThreshold = LOWER_THRESHOLD_MAGNETIC;
        }

        orientationEventListener = new OrientationEventListener(context) {

            @Override
            public void onOrientationChanged(int orientation) {
                if(orientation == ORIENTATION_UNKNOWN)
                    return;

                int newOrientation = 0;
                // Maps the device angle to four states: below 45 or from 315 up gives 1, 45..134
                // gives 2, 135..224 gives 3 and 225..314 gives 0; for example, 100 degrees gives
                // 2.
                if (orientation < 45) {
                    newOrientation = 1;
                } else if (orientation < 135) {
                    newOrientation = 2;
                } else if (orientation < 225) {
                    newOrientation = 3;
                } else if (orientation < 315) {
                    newOrientation = 0;
                } else {
                    newOrientation = 1;
                }
                // Downstream code is told only when the state changes, not on every angle report.
                if (newOrientation != orientationState) {
                    orientationState = newOrientation;
                    PhiCamera.setOrientation(orientationState);
                    FaceDetectorAndroid.getInstance().setOrientation(orientationState);
                    PhiLog.d(TAG, "orientation: " + orientationState);
                }

            }

        };

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // threshold approach + low pass filter

        // low pass
        filteredVals[0] = ((FILTER_CONSTANT * event.values[0]) + filteredVals[0]) / FILTER_CONSTANT_DIV;
        // With FILTER_CONSTANT 1 and a divisor of 2, each axis becomes the mean of the new reading
        // and its previous filtered value; for example, 0 and 1 give 0.5.
        filteredVals[1] = ((FILTER_CONSTANT * event.values[1]) + filteredVals[1]) / FILTER_CONSTANT_DIV;
        filteredVals[2] = ((FILTER_CONSTANT * event.values[2]) + filteredVals[2]) / FILTER_CONSTANT_DIV;
        // The first event only seeds the stored values and the timestamp, because no time step
        // exists yet.
        if(timestamp != 0)
        {
            float dT = (event.timestamp - timestamp) * NS2S;

            // Rate of change per second of each filtered axis, with dT converted from nanosecond
            // timestamps.
            float accX =  (lastVals[0] - filteredVals[0])/dT;
            float accY =  (lastVals[1] - filteredVals[1])/dT;
            float accZ =  (lastVals[2] - filteredVals[2])/dT;

            float acceleration = (float)Math.sqrt(accX*accX+accY*accY+accZ*accZ);

            // A zero magnitude, as from identical readings, is ignored.
            if (acceleration > 0f)
            {
                // Readings between the two thresholds change nothing, which keeps the state from
                // flickering near a single value.
                if (acceleration > upperThreshold) {
                    moveCounter++;
                    if (moveCounter > MOVE_COUNTER_THRESHOLD)
                        moving();
                } else if (acceleration < lowerThreshold) {
                    stopped(dT);
                    moveCounter = 0;
                }
            }
        }
        // Stored after the check, so the next event measures its change against this one.
        lastVals[0] = filteredVals[0];
        lastVals[1] = filteredVals[1];
        lastVals[2] = filteredVals[2];
        timestamp = event.timestamp;
    }

    float abs(float v)
    {
        return v<0 ? -v : v;
    }


    private void stopped(float dT)
    {
        // Accumulates still time; moving resets it to zero.
        stopCounter += dT;

        // Listeners hear a stop only when the state changes from moving to still.
        if (moving && stopCounter>NO_MOVE_TIME_THRESHOLD)
        {
            moving = false;

            Log.d(TAG, "Stopped!");

            for (MovementListener movementListener : movementListeners)
                movementListener.onMoveStopped();
        }
    }


    private void moving()
    {
        stopCounter = 0;

        // Listeners hear a start only when the state changes from still to moving; further
        // movement only keeps stopCounter at zero.
        if (!moving)
        {
            moving = true;

            Log.d(TAG, "Moving!");

            for (MovementListener movementListener : movementListeners)
                movementListener.onMoveStart();
        }
    }

    public void addMovementListener(MovementListener movementListener)
    {
        // The list accepts duplicates, and each entry is notified separately.
        movementListeners.add(movementListener);
    }

    public boolean removeMovementListener(MovementListener movementListener)
    {
        // Removes one occurrence and reports whether it was present.
        return movementListeners.remove(movementListener);
    }

    public void start()
    {
        // Repeated calls register nothing more until stop clears running.
        if(!running)
        {
            running = true;
            PhiLog.i(TAG, "registering Gyro events ");
            if(rotationSensor != null) {
                mSensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            }
            // The accelerometer and magnetic-field sensors feed OrientationSensorListener
            // whichever sensor drives movement detection.
            mSensorManager.registerListener(orientationSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(orientationSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            orientationEventListener.enable();
        }
    }

    public void stop()
    {
        PhiLog.i(TAG, "unregistering Gyro events ");
        // Unregisters both listeners from all their sensors and disables orientation tracking.
        mSensorManager.unregisterListener(this);
        mSensorManager.unregisterListener(orientationSensorListener);
        orientationEventListener.disable();
        running = false;
    }

    void setRoll(int roll) {
        this.roll = roll;
    }

    void setZRotation(int zRotation) {
        this.zRotation = zRotation;
    }

    public interface MovementListener
    {
        public void onMoveStart();
        public void onMoveStopped();
    }

}
