/*
 * Feeds the guidance overlay suggestions, faces, frames and scenes through GuidanceScreen's
 * overlay and helpers, then checks the success cheer, the toasts, the scene badge, the auto-selfie
 * countdown and the edge markers. A cheer is counted as one SoundPool playback of R.raw.sucess.
 * The tests also check that the cheer fires once on reaching the centre and re-arms only after the
 * suggestion moves far enough away, including when two threads reach the centre at once.
 */
package com.prilatia.android;

import android.graphics.Rect;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CyclicBarrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DynamicOverlayViewTest extends GuidanceScreen {

    private int cheers() {
        // sounds is private to the overlay, so it is read by reflection, and its shadow records
        // each playback.
        SoundPool sounds = ReflectionHelpers.getField(overlay, "sounds");
        return shadowOf(sounds).getResourcePlaybacks(R.raw.sucess).size();
    }

    @Test
    public void centreIsCheeredOnceUntilTheSuggestionLeavesTheWiderCircle() {
        // Coming from 0.3, the suggestion 0 reaches the centre and gives the first cheer.
        overlay.onSuggestionChanged(0.3, 0, 0.1);
        overlay.onSuggestionChanged(0, 0, 0.1);
        assertEquals(1, cheers());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.viewThumbAnim).getVisibility());
        // Moving out to 0.07, and then the -2 values, does not re-arm the cheer, so the next 0
        // stays silent.
        overlay.onSuggestionChanged(0.07, 0, 0.1);
        overlay.onSuggestionChanged(-2, -2, -2);
        overlay.onSuggestionChanged(0, 0, 0.1);
        assertEquals(1, cheers());
        overlay.onSuggestionChanged(0.1, 0, 0.1);
        // Only after 0.1 has left the wider circle does 0.06 count as reaching the centre again,
        // giving the second cheer.
        overlay.onSuggestionChanged(0.06, 0, 0.1);
        assertEquals(2, cheers());
    }

    /** The engine's two jobs report each frame's suggestion from two threads at once. */
    @Test
    public void centreReachedByBothJobsAtOnceIsCheeredOnce() throws Exception {
        // Both threads wait at the barrier, so their two calls reach onSuggestionChanged as close
        // together as possible.
        final CyclicBarrier together = new CyclicBarrier(2);
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    together.await();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                overlay.onSuggestionChanged(0, 0, 0.1);
            }
        };
        for (int i = 1; i <= 100; i++) {
            // Moving out to 0.5 first re-arms the cheer, so each round must add exactly one.
            overlay.onSuggestionChanged(0.5, 0, 0.1);
            Thread other = new Thread(job);
            other.start();
            // The test thread runs the same job itself as the barrier's second party.
            job.run();
            // Joining before counting makes sure both calls have finished, so a second cheer from
            // the same round could not be missed.
            other.join();
            assertEquals(i, cheers());
        }
    }

    @Test
    public void frontCameraWithAutoSelfieCountsDownAndTakesAPicture() {
        mActivity.findViewById(R.id.camera_toggle).performClick();
        Device.showSurface(mActivity);
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        // One face on the front camera raises the selfie alert.
        Device.feedFrames(1, 0.2f, 0.8f);
        assertEquals("Selfie detected;", toasts());
        Device.reportFaces();
        // With no face and the object in the centre, the countdown starts.
        Device.feedFrames(1, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.viewCounterAnim).getVisibility());
        File pictures = cameraDir();
        // The first file in the camera directory is named as a photo.
        assertTrue(pictures.list()[0].matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }

    /** The countdown's picture is taken while the suggestion stays in the centre zone, not only on its centre pixel. */
    @Test
    public void autoSelfieShootsNearTheCentreToo() {
        mActivity.findViewById(R.id.camera_toggle).performClick();
        Device.showSurface(mActivity);
        overlay.onSuggestionChanged(0.5, 0, 0.1);
        // 0.03 is near the centre but not on it, and it still starts the countdown.
        overlay.onSuggestionChanged(0.03, 0, 0.1);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.viewCounterAnim).getVisibility());
        // Five seconds of idling let the countdown finish and the photo save.
        idle(5000);
        Device.settle();
        assertEquals(1, cameraDir().list().length);
    }

    /** On the phone faces come only while face detection runs, which each preview start stops. */
    @Test
    public void facesStillComeAfterAPhotoAndAfterVideoToPhoto() {
        Device.tapShutter(mActivity);
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        Device.feedFrames(1, 5f, 5f);
        assertEquals("Portrait detected;", toasts());
        // Four seconds of idling let the portrait toast go, so the second portrait alert shows
        // anew.
        idle(4000);
        Device.reportFaces();
        Device.feedFrames(1, 5f, 5f);
        // Switching to video and back restarts the preview. Faces must still come afterwards.
        click(R.id.video);
        click(R.id.camera);
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        Device.feedFrames(1, 5f, 5f);
        assertEquals("Portrait detected;", toasts());
    }

    @Test
    public void alertsShowOneToastAtATimeAndScenesByType() {
        // Three faces raise the group alert.
        Device.reportFaces(new Rect(-900, -900, -500, -500), new Rect(-200, -200, 200, 200), new Rect(500, 500, 900, 900));
        Device.feedFrames(1, 5f, 5f);
        assertEquals("Group photo detected;", toasts());
        // a portrait and a face too close: the later alert's toast replaces the earlier one
        Device.reportFaces(new Rect(-900, -900, 900, 900));
        Device.feedFrames(1, 5f, 5f);
        assertEquals("Move back;", toasts());
        Device.reportFaces();
        feedScene(1, 200, 128, 128);
        assertEquals("Zoom out;", toasts());

        View scene = mActivity.findViewById(R.id.rotate_scene);
        feedScene(1, 150, 60, 128);
        assertEquals(View.VISIBLE, scene.getVisibility());
        assertEquals("Food", ((TextView) mActivity.findViewById(R.id.scene_text)).getText().toString());
        // An ordinary frame without a scene hides the scene badge again.
        Device.feedFrames(1, 5f, 5f);
        assertEquals(View.INVISIBLE, scene.getVisibility());
    }

    @Test
    public void edgeMarkersShowOnlyWhenEnabledAndGoHalfASecondAfterTheLastAlert() throws InterruptedException {
        View top = mActivity.findViewById(R.id.image_object_on_edge_top);
        Device.feedFrames(1, 0.05f, 0.5f);
        drawOverlay();
        Device.settle();
        // Edge markers are off by default, so the top marker stays transparent even with the
        // object at the edge.
        assertEquals(0f, top.getAlpha(), 0);
        prefs().setCutEdgeEnabled(true);
        Device.feedFrames(1, 0.05f, 0.5f);
        drawOverlay();
        Device.settle();
        assertEquals(1f, top.getAlpha(), 0);
        // A real sleep longer than half a second, after which the next draw hides the marker.
        Thread.sleep(600);
        drawOverlay();
        Device.settle();
        assertEquals(0f, top.getAlpha(), 0);
    }
}
