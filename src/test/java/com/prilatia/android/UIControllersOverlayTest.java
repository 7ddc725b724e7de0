package com.prilatia.android;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UIControllersOverlay's rules: the exposure bar's stops, the video timer's text and HDR's state. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class UIControllersOverlayTest extends CameraScreenCase {

    /** One tick of the timer after the given number of seconds. */
    private void tick(long seconds) throws ClassNotFoundException {
        TimerTask task = ReflectionHelpers.callConstructor(
                Class.forName(UIControllersOverlay.class.getName() + "$UpdateTimerTask").asSubclass(TimerTask.class),
                ClassParameter.from(UIControllersOverlay.class, mActivity.getUIOverlay()));
        ReflectionHelpers.setField(task, "seconds", seconds);
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each user position ends at its stop; a position set by the app itself is not taken. */
    @Test
    public void exposureSnapsToFiveStops() {
        launch();
        UIControllersOverlay overlay = mActivity.getUIOverlay();
        SeekBar bar = (SeekBar) mActivity.findViewById(R.id.exposure_selector);
        // a tap on the thumb where it stands, before any move
        overlay.onStopTrackingTouch(bar);
        assertEquals(50, bar.getProgress());
        assertEquals(0, mActivity.mCameraPreview.safeGetParameters().getExposureCompensation());
        // each case ends at another stop than the one before it
        int[][] cases = {{13, 0, -2}, {38, 25, -1}, {63, 50, 0}, {87, 75, 1}, {88, 100, 2}, {64, 75, 1}, {39, 50, 0}, {14, 25, -1}};
        for (int[] c : cases) {
            overlay.onProgressChanged(bar, c[0], true);
            overlay.onStopTrackingTouch(bar);
            assertEquals("progress " + c[0], c[1], bar.getProgress());
            assertEquals("progress " + c[0], c[2], mActivity.mCameraPreview.safeGetParameters().getExposureCompensation());
        }
        bar.setProgress(90);
        overlay.onStopTrackingTouch(bar);
        assertEquals(25, bar.getProgress());
    }

    /**
     * The text is hh:mm:ss from 00:00:00. Every stop resets it and the buttons, even when the glow
     * animation has already ended (as with the phone's "Remove animations", or Robolectric's
     * unpaused display clock); a tick after the stop changes nothing.
     */
    @Test
    public void videoTimerText() throws Exception {
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        TextView timer = (TextView) mActivity.findViewById(R.id.video_timer);
        mActivity.findViewById(R.id.shutter).performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", timer.getText().toString());
        tick(3724);
        assertEquals("01:02:05", timer.getText().toString());
        mActivity.findViewById(R.id.shutter).performClick();
        Device.settle();
        tick(0);
        assertEquals("", timer.getText().toString());
        assertTrue(mActivity.findViewById(R.id.gallery).isClickable());
        assertTrue(mActivity.findViewById(R.id.video).isClickable());
    }

    /** HDR's toggle and its greying of flash and exposure follow a trip through video mode. */
    @Test
    public void hdrStateSurvivesAVideoRoundTrip() {
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        click(R.id.camera);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.hdr_wrap).getVisibility());
        click(R.id.hdr);
        click(R.id.video);
        click(R.id.camera);
        assertFalse(mActivity.findViewById(R.id.flash).isEnabled());
        assertFalse(mActivity.findViewById(R.id.exp).isEnabled());
    }

    /** A stored HDR greys flash and exposure only where HDR applies: not in video mode, not in front. */
    @Test
    public void hdrGreysOnlyWhereItApplies() {
        prefs().setCameraProperties(new CameraProperties("auto", "off", Device.BACK_CAMERA, "hdr", false));
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        assertTrue(mActivity.findViewById(R.id.flash).isEnabled());
        click(R.id.camera);
        click(R.id.camera_toggle);
        assertTrue(mActivity.findViewById(R.id.exp).isEnabled());
        click(R.id.camera_toggle);
        assertEquals("hdr", mActivity.mCameraPreview.safeGetParameters().getSceneMode());
        assertFalse(mActivity.findViewById(R.id.flash).isEnabled());
        assertFalse(mActivity.findViewById(R.id.exp).isEnabled());
    }
}
