/*
 * Checks the guidance jobs on the default 320x424 preview: tap-to-focus markers, the suggestion
 * bead and its arrow, alerts, scenes, edge markers, symmetry lines, the hiding of guidance while
 * the phone moves, and the mask view toggled by two-finger swipes. Most checks draw the overlay
 * into a bitmap and look for ink around screen points, so they depend on the quarter turn between
 * frame and screen. Frame fractions map to the screen as x = (1 - frameY) * 320 and y = frameX *
 * 424.
 */
package com.prilatia.android;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guidance jobs on the 320x424 preview of the default screen, the back camera's frames
 * turned a quarter (a frame's x runs down the screen, its y from right to left).
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceJobsTest extends GuidanceScreen {

    @Test
    public void tapFocusesAndPutsAMarkerWithAShrinkingRing() {
        // A tap at screen (100, 300) starts autofocus in "auto" mode and starts one shrinking
        // ring.
        tap(100, 300);
        assertEquals("auto", camera().getParameters().getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(1, rings);
        Device.feedFrames(1, 5f, 5f);
        // The marker is kept in frame coordinates. Frame x is the screen's y, 300, and frame y is
        // 320 - 100 = 220.
        assertEquals(Collections.singletonList(new Point(300, 220)), overlay.getMarkers());
        Bitmap drawn = drawOverlay();
        assertTrue(inked(drawn, 100, 300, 12) > 0);
        // Nothing is drawn at the swapped point (220, 300), so the marker is drawn at the tap and
        // not at its frame coordinates.
        assertEquals(0, inked(drawn, 220, 300, 12));
    }

    /** An object up left on the screen. */
    @Test
    public void suggestionIsABeadWithAnArrowAndReachingTheCentreIsCheered() {
        // Frame (0.2, 0.8) maps to screen x = (1 - 0.8) * 320 = 64 and y = 0.2 * 424 ≈ 85, the
        // bead's place checked below.
        Device.feedFrames(1, 0.2f, 0.8f);
        Bitmap drawn = drawOverlay();
        assertTrue(inked(drawn, 63, 86, 17) > 0);
        // Nothing is drawn at the mirrored point (257, 338).
        assertEquals(0, inked(drawn, 257, 338, 17));
        // A frame at (5, 5) lies off the preview and removes the bead.
        Device.feedFrames(1, 5f, 5f);
        assertEquals(0, inked(drawOverlay(), 63, 86, 17));
        Device.feedFrames(1, 0.2f, 0.8f);
        drawOverlay();
        Device.settle();
        // from the arrow's place in the middle (160, 212) towards the bead: up and left
        assertEquals(322.4, mActivity.findViewById(R.id.image_suggestion).getRotation(), 1);

        // The object in the middle plays the success sound and shows the thumb animation.
        Device.feedFrames(1, 0.5f, 0.5f);
        SoundPool sounds = ReflectionHelpers.getField(overlay, "sounds");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sucess));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.viewThumbAnim).getVisibility());
    }

    @Test
    public void alertsShowToastsScenesAndEdgeMarkers() {
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        Device.feedFrames(1, 5f, 5f);
        assertEquals("Portrait detected;", toasts());
        idle(4000);
        // Four seconds of idling clear the toast.
        assertEquals("", toasts());

        Device.reportFaces();
        feedScene(1, 60, 128, 170);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rotate_scene).getVisibility());
        assertEquals("Sunset", ((TextView) mActivity.findViewById(R.id.scene_text)).getText().toString());
        ImageView icon = (ImageView) mActivity.findViewById(R.id.scene_icon);
        assertEquals(R.drawable.scene_sunset, shadowOf(icon.getDrawable()).getCreatedFromResId());

        prefs().setCutEdgeEnabled(true);
        // Frame x 0.05 puts the object near the top of the screen, at y ≈ 21, which shows the top
        // edge marker.
        Device.feedFrames(1, 0.05f, 0.5f);
        drawOverlay();
        Device.settle();
        View top = mActivity.findViewById(R.id.image_object_on_edge_top);
        assertEquals(1f, top.getAlpha(), 0);
        assertEquals(120f, top.getX(), 0);
        assertEquals(80, top.getLayoutParams().width);
    }

    /** The object a little up and left of the middle. */
    @Test
    public void symmetryLinesShowWhenEnabledAndHideWhileMoving() {
        View across = mActivity.findViewById(R.id.image_symmetry_x_director);
        View down = mActivity.findViewById(R.id.image_symmetry_y_director);
        // Frame (0.45, 0.55) maps to screen (144, 191), the object's middle used below.
        Device.feedFrames(1, 0.45f, 0.55f);
        move();
        holdStill();
        // Symmetry guidance is off by default, so holding still does not show the lines.
        assertEquals(View.INVISIBLE, across.getVisibility());

        prefs().setSymmetryGuidanceEnabled(true);
        move();
        holdStill();
        assertEquals(View.VISIBLE, across.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        // through the object's middle (144, 191), from the preview's (160, 212), within a cell
        assertEquals(191 - 212, across.getTranslationY(), 7);
        assertEquals(144 - 160, down.getTranslationX(), 7);
        // Moving hides both lines again.
        move();
        assertEquals(View.INVISIBLE, across.getVisibility());
        assertEquals(View.INVISIBLE, down.getVisibility());
    }

    @Test
    public void movingHidesTheBeadAndMarkersAndStoppingShowsThem() {
        tap(100, 300);
        Device.feedFrames(1, 0.2f, 0.8f);
        move();
        // A radius of 212 around the middle covers the whole 320-wide preview, so no bead and no
        // marker are drawn while moving.
        assertEquals(0, inked(drawOverlay(), 160, 212, 212));
        holdStill();
        Bitmap drawn = drawOverlay();
        assertTrue(inked(drawn, 63, 86, 17) > 0);
        assertTrue(inked(drawn, 100, 300, 12) > 0);
    }

    @Test
    public void threeTwoFingerSwipesToggleTheMaskView() {
        ImageView geek = (ImageView) mActivity.findViewById(R.id.geek_view);
        swipeRight();
        swipeRight();
        Device.feedFrames(1, 0.5f, 0.5f);
        // Two swipes are not enough. The mask view gets no drawable, even after a frame.
        assertNull(geek.getDrawable());
        swipeRight();
        assertEquals(View.VISIBLE, geek.getVisibility());
        // the first mask sizes the view, the next is laid out over the preview
        Device.feedFrames(2, 0.2f, 0.8f);
        Bitmap mask = ((BitmapDrawable) geek.getDrawable()).getBitmap();
        // The mask is the frame's size, 424 by 320, before the quarter turn.
        assertEquals(424, mask.getWidth());
        assertEquals(320, mask.getHeight());
        // In mask pixels the object lies at 0.2 * 424 ≈ 85 across and 0.8 * 320 = 256 down.
        assertEquals(0xFFFFFFFF, mask.getPixel(85, 256));
        assertEquals(0xFF040404, mask.getPixel(10, 10));
        // the mask's object lies where the preview shows it, under the bead (see the test above)
        float[] object = {85, 256};
        geek.getMatrix().mapPoints(object);
        assertEquals(63, geek.getLeft() + object[0], 3);
        assertEquals(86, geek.getTop() + object[1], 3);

        swipeRight();
        swipeRight();
        swipeRight();
        assertEquals(View.INVISIBLE, geek.getVisibility());
        Device.feedFrames(1, 0.5f, 0.5f);
        // Frames fed while the view is hidden leave it showing the same mask bitmap.
        assertSame(mask, ((BitmapDrawable) geek.getDrawable()).getBitmap());
    }
}
