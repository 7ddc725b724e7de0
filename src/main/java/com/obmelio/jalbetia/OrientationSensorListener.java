/*
 * Turns accelerometer and magnetic-field readings into the device's tilt and compass heading,
 * adjusted for the GyroManager's current orientation state. Raw readings and intermediate results
 * live in the GyroManager's shared arrays, and the final values go back through setRoll and
 * setZRotation.
 */
package com.obmelio.jalbetia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class OrientationSensorListener implements SensorEventListener {

    final GyroManager gyroManager;

    /**
     * Angles are computed only after at least one reading of each sensor type has arrived.
     */
    private boolean hasGravity;
    private boolean hasMagnetic;

    private long prevMillis;
    private static final int MILLIS_BETWEEN_TILT_EVENTS = 200;	//ms

    OrientationSensorListener(GyroManager gyroManager) {
        this.gyroManager = gyroManager;
        this.hasGravity = false;
        this.hasMagnetic = false;
        this.prevMillis = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        // we use the same SensorEventListener class for
        // SensorType.ACCELEROMETER, and SensorType.MAGNETIC_FIELD;
        // we keep the most recent SensorEvent.values array for each type
        // in the GyroManager
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gyroManager.gravity, 0, 3);
                hasGravity = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, gyroManager.magnetic, 0, 3);
                hasMagnetic = true;
                break;
            default:
                return;			// event.sensor.getType() must be
                // ACCELEROMETER or MAGNETIC_FIELD
        }
        if(hasGravity && hasMagnetic) {
            long millis = System.currentTimeMillis();
            // Calculations run at most once per 200 ms of wall-clock time, while readings in
            // between are still copied.
            if(millis - prevMillis < MILLIS_BETWEEN_TILT_EVENTS) {
                return;
            }
            prevMillis = millis;
            // getRotationMatrix returns false when it cannot build a matrix from the readings, and
            // then no angles are updated.
            if(SensorManager.getRotationMatrix(
                    gyroManager.rotationMatrix, null, gyroManager.gravity, gyroManager.magnetic)) {
                SensorManager.getOrientation(gyroManager.rotationMatrix, gyroManager.orientation);
                // angles in degrees
                float azimuth = (float)Math.toDegrees(gyroManager.orientation[0]);
                float pitch =  (float)Math.toDegrees(gyroManager.orientation[1]);
                float roll =   (float)Math.toDegrees(gyroManager.orientation[2]);

                // Brings azimuth into 0..360; for example, -30 becomes 330.
                if(azimuth < 0) {
                    azimuth += 360;
                }
                // Remaps the angles for each orientation state: state 0 negates roll and turns
                // azimuth by 90, so 300 becomes 30; states 1 and 3 take the tilt from pitch; state
                // 2 turns azimuth by 270.
                switch(gyroManager.orientationState)
                {
                    case 0:
                        roll = -roll;
                        azimuth = (azimuth + 90f) % 360f;
                        break;
                    case 1:
                        // prevent upside down values
                        roll = gyroManager.abs(roll) < 90.0f ? -pitch : 180.0f + pitch;
                        break;
                    case 2:
                        azimuth = (azimuth + 270f) % 360f;
                        break;
                    case 3:
                        // prevent upside down values
                        roll = gyroManager.abs(roll) < 90.0f ? pitch : 180.0f - pitch;
                        azimuth = (azimuth + 180f) % 360f;
                        break;
                    default:
                        roll = 0.0f;
                        azimuth = 0.0f;
                        break;
                }
                // Only the size of the tilt is kept, and both values are truncated to whole
                // degrees; for example, a roll of -12.7 gives 12.
                float tilt = gyroManager.abs(roll);
                gyroManager.setRoll((int) tilt);
                gyroManager.setZRotation((int) azimuth);
            }
        }
    }
}
