package com.prilatia.android;

import android.graphics.Point;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * MainActivity's tap rules for the composition markers, and the engine's points they rest on
 * (a marker at the tap (x, y) is the engine's point (y, 320 - x)).
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerTapTest extends GuidanceScreen {

    /** The markers after a tap and the next frame. */
    private List<Point> tapped(float x, float y) {
        tap(x, y);
        Device.feedFrames(1, 5f, 5f);
        return overlay.getMarkers();
    }

    @Test
    public void oneMarkerReplacesTheLastAndATapOnItRemovesIt() {
        tapped(60, 60);
        assertEquals(Collections.singletonList(new Point(300, 60)), tapped(260, 300));
        assertEquals(2, rings);
        assertEquals(Collections.emptyList(), tapped(262, 298));
        assertEquals(2, rings);

        move();
        assertEquals(Collections.emptyList(), tapped(60, 60));
    }

    @Test
    public void multiObjectModeKeepsThreeMarkersAndSingleModeThenTheLast() {
        prefs().setMultiObjectSelectionEnabled(true);
        mActivity.toggleSinglePointMode(false);
        tapped(60, 60);
        tapped(260, 60);
        tapped(60, 300);
        assertEquals(Arrays.asList(new Point(60, 260), new Point(60, 60), new Point(300, 260)), tapped(260, 300));
        assertEquals(3, rings);
        assertEquals(Arrays.asList(new Point(60, 60), new Point(300, 260)), tapped(60, 60));

        mActivity.toggleSinglePointMode(true);
        Device.feedFrames(1, 5f, 5f);
        assertEquals(Collections.singletonList(new Point(300, 260)), overlay.getMarkers());
    }
}
