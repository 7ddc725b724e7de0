/*
 * Checks which symmetry guide lines the overlay shows for a given axis pair. It uses
 * GuidanceScreen's activity, its preference access and its move() and holdStill() steps. The test
 * turns guidance on, brings the screen to rest, passes two axis pairs to the overlay view and
 * compares the line images' visibility with the middle thirds given in the test's comment.
 */
package com.prilatia.android;

import android.view.View;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SymmetryOverlayViewTest extends GuidanceScreen {

    /**
     * Reads a view's visibility from the activity by resource id.
     */
    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    /** The 320x424 preview's middle thirds: 141 to 282 down it, 106 to 213 across. */
    @Test
    public void eachLineShowsOnlyWhileItsAxisLiesInTheMiddleThird() {
        // Guidance is enabled before the moves, so the overlay is active by the time the axes are
        // sent.
        prefs().setSymmetryGuidanceEnabled(true);
        move();
        holdStill();
        SymmetryOverlayView symmetry = mActivity.getSymmetryOverlayView();
        symmetry.onSymmetryChanged(100, 160);
        // Settling lets the visibility changes that the callback triggers take effect before the
        // asserts read them.
        Device.settle();
        assertEquals(View.INVISIBLE, visibility(R.id.image_symmetry_x_director));
        assertEquals(View.INVISIBLE, visibility(R.id.image_symmetry_x_center));
        assertEquals(View.VISIBLE, visibility(R.id.image_symmetry_y_director));
        symmetry.onSymmetryChanged(212, 250);
        Device.settle();
        assertEquals(View.VISIBLE, visibility(R.id.image_symmetry_x_center));
        assertEquals(View.INVISIBLE, visibility(R.id.image_symmetry_y_director));
        assertEquals(View.INVISIBLE, visibility(R.id.image_symmetry_y_center));
    }
}
