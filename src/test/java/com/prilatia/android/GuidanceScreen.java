package com.prilatia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilatia.android.device.Device;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen with the device stand-in and a rotation vector sensor, and the guidance
 * user's gestures: taps, two-finger swipes, moving and holding the phone still, scenes.
 */
@SuppressWarnings("deprecation")
abstract class GuidanceScreen extends CameraScreenCase {

    /** The SDK's GyroManager is one per process and keeps the last event's time. */
    private static long sSensorTime;

    DynamicOverlayView overlay;
    /** Rings that shrank to nothing and were removed from the preview. */
    int rings;
    private Sensor mRotation;

    @Before
    public void setUp() {
        mRotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager()).addSensor(mRotation);
        overlay = launch().mDynamicOverlayView;
        ((ViewGroup) overlay.getParent()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                rings += child.getScaleX() == 0 ? 1 : 0;
            }
        });
        clearMarkers();
    }

    @After
    public void tearDown() {
        holdStill();
        Device.reportFaces();
        clearMarkers();
    }

    /** The engine keeps its points for the process: a point put on each removes it. */
    private void clearMarkers() {
        Device.feedFrames(1, 5f, 5f);
        for (Point marker : overlay.getMarkers()) {
            mActivity.mCameraPreview.mPhiCamera.addPoint(marker.x, marker.y);
        }
        Device.feedFrames(1, 5f, 5f);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private void rotate(float value) {
        sSensorTime += 100000000L;
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mRotation).setValues(new float[]{value, 0, 0}).setTimestamp(sSensorTime).build(), mRotation);
    }

    /** Turns the phone back and forth. */
    void move() {
        for (int i = 0; i < 6; i++) {
            rotate(i % 2 * 3);
        }
        Device.settle();
    }

    /** Holds the phone still until the rotation settles. */
    void holdStill() {
        for (int i = 0; i < 30; i++) {
            rotate(0);
        }
        Device.settle();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MotionEvent event(long down, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(MotionEvent event) {
        mActivity.findViewById(R.id.top_part).dispatchTouchEvent(event);
    }

    /** A single tap on the preview, confirmed once the double-tap time has passed. */
    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(event(down, MotionEvent.ACTION_DOWN, x, y));
        touch(event(down, MotionEvent.ACTION_UP, x, y));
        idle(310);
    }

    /** A two-finger swipe to the right across the screen. */
    void swipeRight() {
        long down = SystemClock.uptimeMillis();
        float w = mActivity.findViewById(R.id.top_part).getWidth();
        touch(event(down, MotionEvent.ACTION_DOWN, 5, 100));
        touch(event(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 100, 10, 200));
        touch(event(down, MotionEvent.ACTION_MOVE, 5, 100, w - 5, 200));
        touch(event(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 100, w - 5, 200));
        touch(event(down, MotionEvent.ACTION_UP, 5, 100));
        Device.settle();
    }

    /** Frames of an even scene of luma y and chroma u, v (NV21), at the preview size. */
    void feedScene(int count, int y, int u, int v) {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) y);
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        for (int i = 0; i < count; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Device.settle();
        }
    }

    Bitmap drawOverlay() {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels drawn within r of (x, y). */
    static int inked(Bitmap bitmap, int x, int y, int r) {
        int count = 0;
        for (int i = Math.max(0, x - r); i < Math.min(bitmap.getWidth(), x + r); i++) {
            for (int j = Math.max(0, y - r); j < Math.min(bitmap.getHeight(), y + r); j++) {
                count += bitmap.getPixel(i, j) >>> 24 != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /** The texts of the toasts shown now. */
    String toasts() {
        ViewGroup container = (ViewGroup) mActivity.findViewById(R.id.notifications_container);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                texts.append(((TextView) child).getText()).append(';');
            }
        }
        return texts.toString();
    }
}
