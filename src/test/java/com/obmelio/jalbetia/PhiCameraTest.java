/*
 * Feeds PhiCamera the engine callbacks directly (onMarkersChanged, onAlerts, onMaskChanged,
 * onSuggestionChanged) and records what its registered listeners receive. Each test opens the back
 * camera after Device.install and releases it afterwards, so every test starts from a newly opened
 * camera.
 */
package com.obmelio.jalbetia;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.prilatia.android.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The engine's output as CameraEventsManager hands it to PhiCamera, and what listeners get. */
@RunWith(RobolectricTestRunner.class)
public class PhiCameraTest {

    private PhiCamera camera;

    @Before
    public void setUp() throws UnsupportedDeviceException {
        Device.install();
        camera = PhiCamera.open(Device.BACK_CAMERA);
    }

    @After
    public void tearDown() {
        // Released after each test, so the camera opened in setUp is not left open when the next
        // test opens it again.
        camera.release();
    }

    @Test
    public void markersArePointsOfTheFirstPairs() {
        final List<Point> got = new ArrayList<Point>();
        camera.addMarkersEventListener(new PhiCamera.MarkersEventListener() {
            @Override
            public void markersChanged(List<Point> markers) {
                got.addAll(markers);
            }
        });
        // The array holds flat x, y pairs; with a count of 2 only the first two pairs become
        // points, and 50, 60 is ignored.
        camera.onMarkersChanged(new int[]{10, 20, 30, 40, 50, 60}, 2);
        assertEquals(Arrays.asList(new Point(10, 20), new Point(30, 40)), got);
    }

    @Test
    public void alertsCarryTheSceneTypeOrTheContactLines() {
        final List<PhiCamera.Alert> got = new ArrayList<PhiCamera.Alert>();
        camera.addAlertListener(new PhiCamera.AlertListener() {
            @Override
            public void onAlert(PhiCamera.Alert alert) {
                got.add(alert);
            }
        });
        // Only the first count rows are read, so alerts[3] and the null rows after it never become
        // alerts.
        float[][] alerts = new float[10][];
        alerts[0] = new float[]{4, 106};
        // Type 13 followed by eight values, which come back as two contact lines of four values
        // each, in order.
        alerts[1] = new float[]{13, 0, 120, 0, 200, 424, 0, 424, 80};
        alerts[2] = new float[]{8};
        alerts[3] = new float[]{12};
        camera.onAlerts(alerts, 3);

        assertEquals(3, got.size());
        assertEquals(4, got.get(0).getType());
        // The parameter must equal the Integer 106, so the float 106 from the row has to come back
        // as an int for this to pass.
        assertEquals(Collections.<String, Object>singletonMap("type", 106), got.get(0).getParameters());
        List<?> lines = (List<?>) got.get(1).getParameters().get("contact_lines");
        assertEquals(2, lines.size());
        assertArrayEquals(new float[]{0, 120, 0, 200}, (float[]) lines.get(0), 0);
        assertArrayEquals(new float[]{424, 0, 424, 80}, (float[]) lines.get(1), 0);
        assertEquals(8, got.get(2).getType());
        assertEquals(Collections.emptyMap(), got.get(2).getParameters());
    }

    @Test
    public void theMaskIsABitmapAtTheMaskSizeWhileSomeoneListens() {
        PhiCamera.PhiParameters parameters = camera.getPhiParameters();
        // The mask size is set on the parameters object and then applied by passing it back to
        // setPhiParameters.
        parameters.getMaskParameters().setWidth(8);
        parameters.getMaskParameters().setHeight(6);
        camera.setPhiParameters(parameters);
        final List<Bitmap> got = new ArrayList<Bitmap>();
        PhiCamera.MaskEventListener listener = new PhiCamera.MaskEventListener() {
            @Override
            public void onMaskChanged(Bitmap mask) {
                got.add(mask);
            }
        };
        camera.addMaskEventListener(listener);
        // Adding a mask listener is enough to turn mask drawing on, and removing it turns drawing
        // off again.
        assertEquals(true, camera.isDrawMask());
        // Called without arguments, so the Bitmap's 8 × 6 size can only come from the mask
        // parameters set above.
        camera.onMaskChanged();
        assertEquals(1, got.size());
        assertEquals(8, got.get(0).getWidth());
        assertEquals(6, got.get(0).getHeight());
        camera.removeMaskEventListener(listener);
        assertEquals(false, camera.isDrawMask());
    }

    @Test
    public void theMarkersEngineSuggestionKeepsTheLastBoxSize() {
        final List<Double> got = new ArrayList<Double>();
        camera.addSuggestionEventListener(new PhiCamera.SuggestionEventListener() {
            @Override
            public void onSuggestionChanged(double x, double y, double boxSize) {
                got.addAll(Arrays.asList(x, y, boxSize));
            }
        });
        camera.onSuggestionChanged(0.5, -0.25, 0.125);
        // The two-argument form carries no box size, so the listener gets 0.125 from the previous
        // call.
        camera.onSuggestionChanged(0.25, 0.75);
        assertEquals(Arrays.asList(0.5, -0.25, 0.125, 0.25, 0.75, 0.125), got);
    }
}
