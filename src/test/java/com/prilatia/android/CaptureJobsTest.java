/*
 * Drives the launched camera screen the way its user does, with clicks, long presses, hand-built
 * multi-touch events and a headset key, and checks what each job leaves behind in the camera
 * parameters, the stored preferences, the views' state and the files under the camera directory.
 * Every test calls launch() from CameraScreenCase first, because the helpers below read mActivity
 * and its preview. Saved media count only if their name fits the IMG_/VID_ pattern and their path
 * reached the media scanner. BusyCamera is installed as a shadow for one test to make a single
 * takePicture throw. The render-thread test pauses, stops and destroys the controller itself and
 * then sets mController to null.
 */
package com.prilatia.android;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.device.Device;
import com.prilatia.android.device.DeviceCamera;
import com.prilatia.android.glView.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's capture jobs, each driven as its user does: start, photo, mode switch,
 * video, snapshot, camera switch, flash, exposure, HDR, grid, pinch zoom, headset button, and the
 * render thread's life.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CaptureJobsTest extends CameraScreenCase {

    private View find(int id) {
        return mActivity.findViewById(id);
    }

    private Camera.Parameters parameters() {
        // Goes through mActivity.mCameraPreview, so it can only be used once launch() has run.
        return mActivity.mCameraPreview.safeGetParameters();
    }

    private int icon(int id) {
        // Yields the resource id the view's current drawable was created from, so tests compare
        // icons against R.drawable ids rather than against drawable instances.
        return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Robolectric plays the recording glow's endless pulse once, and an unpaused Choreographer
     * runs it to its end at the next idle; paused frames keep it running as on a device.
     */
    private void startRecording() {
        ShadowChoreographer.setPaused(true);
        find(R.id.shutter).performClick();
        advance(160);
    }

    /** Two fingers on the preview, their distance going from fromSpan to toSpan pixels. */
    private void pinch(float fromSpan, float toSpan) {
        View preview = find(R.id.top_part);
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, fromSpan, 1));
        // The second finger's index, 1, is shifted into the action's pointer-index bits, so the
        // event reads as pointer 1 going down while pointer 0 is still held.
        preview.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2));
        // Five moves 20 ms apart, each moving the span in even steps: pinch(180, 300) passes
        // through spans 204, 228, 252, 276 and 300.
        for (int i = 1; i <= 5; i++) {
            preview.dispatchTouchEvent(touch(down, i * 20, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * i / 5, 2));
        }
        // Pointer 1 lifts at 120 ms and pointer 0 lifts at 140 ms with a single pointer, which
        // closes the gesture in the same order a real pinch would.
        preview.dispatchTouchEvent(touch(down, 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2));
        preview.dispatchTouchEvent(touch(down, 140, MotionEvent.ACTION_UP, toSpan, 1));
        Device.settle();
    }

    private static MotionEvent touch(long down, long after, int action, float span, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit on either side of x = 160, so they are span pixels apart. For span
            // 180, pointer 0 is at 70 and pointer 1 at 250. With only one pointer, the lone finger
            // sits at 160 - span / 2.
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        // Meta and button state are 0, x and y precision are 1, the device id, edge flags and
        // flags are 0, and the source is the touchscreen, so the event passes as finger input.
        return MotionEvent.obtain(down, down + after, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Waits until the render thread has handled the messages sent so far. */
    private static void awaitRender(RenderThread thread) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        // A handler runs its messages in the order they were posted, so the count-down runs only
        // after every message sent to the render thread before it.
        thread.getHandler().post(handled::countDown);
        // If the render thread has not reached the count-down within ten seconds, the test fails
        // here instead of hanging.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    private static File[] saved(String prefix) {
        // listFiles returns null when the directory cannot be listed. That case becomes an empty
        // array, so "nothing saved" asserts as a length of 0.
        File[] files = cameraDir().listFiles((d, name) -> name.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    private static void assertOneScanned(String prefix, String extension) throws Exception {
        File[] files = saved(prefix);
        assertEquals(1, files.length);
        // The name must be the prefix, eight digits, an underscore, six digits and the extension.
        // The extension arrives as a regex, which is why callers escape the dot. The file name is
        // the failure message.
        assertTrue(files[0].getName(), files[0].getName().matches(prefix + "\\d{8}_\\d{6}" + extension));
        // The saved file's absolute path must be among the paths handed to the media scanner, not
        // only present on disk.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
    }

    @Test
    public void startOpensTheCameraScreenOnTheStoredCamera() {
        // The stored properties select Device.FRONT_CAMERA, and the launch must open that camera
        // instead of the back one.
        prefs().setCameraProperties(new CameraProperties("auto", "off", Device.FRONT_CAMERA, "auto", false));
        // once the permissions it asks for are granted, the start does not ask again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        // A null last-requested permission shows that, with everything already granted, the
        // activity asked for nothing.
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
        assertEquals(Device.FRONT_CAMERA, ShadowCamera.getLastOpenedCameraId());
        assertTrue(mActivity.mCameraPreview.mPhiCamera.isFacingFront());
        assertEquals(View.VISIBLE, find(R.id.shutter).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.dynamic_overlay_preview).getVisibility());
        // the rules tree raises the selfie alert for one face on the front camera
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        Device.feedFrames(3, 0.5f, 0.5f);
        ViewGroup toasts = (ViewGroup) find(R.id.notifications_container);
        // The alert is read from the newest toast, the last child of notifications_container.
        assertEquals(mActivity.getString(R.string.selfie_toast), ((TextView) toasts.getChildAt(toasts.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void shutterTapSavesAPhotoWithItsOrientation() throws Exception {
        launch();
        Device.tapShutter(mActivity);
        assertOneScanned("IMG_", "\\.jpg");
        assertEquals(View.VISIBLE, find(R.id.viewShutterAnim).getVisibility());
        ExifInterface exif = new ExifInterface(saved("IMG_")[0].getPath());
        // The JPEG's Exif orientation must be ROTATE_90. The default of 0 returned for a missing
        // tag would fail this check.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(1, prefs().getPictureCounter());
    }

    /** A shot that the busy camera refuses saves nothing and leaves the next tap to take the photo. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void aRefusedShotLetsTheNextOneThrough() throws Exception {
        launch();
        // The flag is armed after launch, so only the first tap's takePicture throws. The second
        // tap finds the flag cleared.
        BusyCamera.sBusy = true;
        Device.tapShutter(mActivity);
        assertEquals(0, saved("IMG_").length);
        Device.tapShutter(mActivity);
        assertOneScanned("IMG_", "\\.jpg");
    }

    /** The camera stand-in whose next takePicture throws, as a busy camera's does. */
    @Implements(Camera.class)
    public static class BusyCamera extends DeviceCamera {
        /**
         * Static, so the test can arm it without a reference to the shadow instance. It stays
         * armed until a takePicture call consumes it.
         */
        static boolean sBusy;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (sBusy) {
                // The flag is cleared before the throw, so exactly one call fails and every later
                // call takes the picture.
                sBusy = false;
                throw new RuntimeException("takePicture failed");
            }
            super.takePicture(shutter, raw, jpeg);
        }
    }

    @Test
    public void longPressFocusesBeforeThePhoto() throws Exception {
        launch();
        // The long press switches to FOCUS_MODE_AUTO and waits for focus, which is why no file
        // exists until the callback below.
        find(R.id.shutter).performLongClick();
        Device.settle();
        Camera camera = camera();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertEquals(0, saved("IMG_").length);
        // Reporting a successful focus lets the waiting photo be taken.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Device.settle();
        assertOneScanned("IMG_", "\\.jpg");
    }

    @Test
    public void modeSwitchIsAppliedAndKept() {
        launch();
        click(R.id.video);
        Camera.Parameters parameters = parameters();
        assertTrue(prefs().getIsVideoPreferenceKey());
        // The recording hint is a string parameter, so the test compares it against "true" and
        // "false".
        assertEquals("true", parameters.get("recording-hint"));
        assertEquals(1920, parameters.getPreviewSize().width);
        click(R.id.camera);
        parameters = parameters();
        assertFalse(prefs().getIsVideoPreferenceKey());
        assertEquals("false", parameters.get("recording-hint"));
        // Photo mode brings back a 1280x960 preview, in place of video mode's 1920-wide one.
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(960, parameters.getPreviewSize().height);
    }

    /** Video picked while a photo focuses: the switch follows the photo, and the shutter then records. */
    @Test
    public void videoPickedDuringAPhotoRecordsAfterIt() throws Exception {
        launch();
        find(R.id.shutter).performLongClick();
        Device.settle();
        // Video is picked while the long press is still waiting for focus.
        click(R.id.video);
        Camera camera = camera();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Device.settle();
        // The photo still completes after focus succeeds. The queued switch to video takes effect
        // only afterwards, as the recording below shows.
        assertOneScanned("IMG_", "\\.jpg");
        startRecording();
        assertTrue(mActivity.mCameraPreview.isTakingVideo());
    }

    @Test
    public void shutterInVideoModeRecordsAVideo() throws Exception {
        // Video mode is stored before launch, so the screen opens in video mode.
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        startRecording();
        TextView timer = (TextView) find(R.id.video_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(R.drawable.ic_vid_glow_rec, icon(R.id.video_glow));
        // The timer reads "00:00:0" followed by one digit, that is, under ten seconds in.
        assertTrue(timer.getText().toString().matches("00:00:0\\d"));
        assertEquals(View.INVISIBLE, find(R.id.camera_toggle).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.settings).getVisibility());
        // A second shutter click stops the recording, and the mp4 is then saved and scanned.
        click(R.id.shutter);
        assertOneScanned("VID_", "\\.mp4");
        assertEquals(View.INVISIBLE, timer.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.camera_toggle).getVisibility());
    }

    @Test
    public void tapOnThePreviewWhileRecordingSavesAPicture() throws Exception {
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        startRecording();
        View preview = find(R.id.top_part);
        // A 50 ms tap at (100, 100) on the preview. The event times start at 0.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Half a second of main-looper time passes, so work the tap posted with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Device.settle();
        assertOneScanned("IMG_", "\\.jpg");
        // The picture is taken without ending the recording.
        assertTrue(mActivity.mCameraPreview.isTakingVideo());
    }

    @Test
    public void cameraToggleSwitchesBetweenBackAndFrontCamera() {
        launch();
        click(R.id.camera_toggle);
        assertEquals(Device.FRONT_CAMERA, ShadowCamera.getLastOpenedCameraId());
        assertTrue(mActivity.mCameraPreview.mPhiCamera.isFacingFront());
        assertEquals(Device.FRONT_CAMERA, prefs().getCameraProperties().getHardwareCameraId());
        assertEquals(R.drawable.ic_flip, icon(R.id.camera_toggle));
        // flipImage is private to the overlay view, so it is read by reflection. It is true on the
        // front camera and false again on the back one.
        assertTrue((Boolean) ReflectionHelpers.getField(mActivity.mDynamicOverlayView, "flipImage"));
        click(R.id.camera_toggle);
        assertFalse(mActivity.mCameraPreview.mPhiCamera.isFacingFront());
        assertEquals(Device.BACK_CAMERA, prefs().getCameraProperties().getHardwareCameraId());
        assertEquals(R.drawable.ic_flip_selfie_cam, icon(R.id.camera_toggle));
        assertFalse((Boolean) ReflectionHelpers.getField(mActivity.mDynamicOverlayView, "flipImage"));
    }

    @Test
    public void flashCyclesInPhotoAndVideoModeAndIsKept() {
        launch();
        // Each click moves to the next mode. From the launch state, the first click gives "off",
        // then "on", then "auto".
        String[] modes = {"off", "on", "auto"};
        int[] icons = {R.drawable.widget_camera_flash_off_selector, R.drawable.widget_camera_flash_on_selector,
                R.drawable.widget_camera_flash_auto_selector};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.flash);
            assertEquals(modes[i], parameters().getFlashMode());
            assertEquals(modes[i], prefs().getCameraProperties().getFlashMode(Device.BACK_CAMERA));
            assertEquals(icons[i], icon(R.id.flash));
        }
        click(R.id.video);
        click(R.id.flash);
        // In video mode the flash button sets torch, and the choice is stored under the video
        // flash mode.
        assertEquals("torch", parameters().getFlashMode());
        assertEquals("torch", prefs().getCameraProperties().getFlashModeVideo(Device.BACK_CAMERA));
        assertEquals(R.drawable.widget_camera_flash_on_selector, icon(R.id.flash));
        click(R.id.flash);
        assertEquals("off", parameters().getFlashMode());
        // Turning video flash off leaves the photo flash mode at "auto", the last value the loop
        // set.
        assertEquals("auto", prefs().getCameraProperties().getFlashMode(Device.BACK_CAMERA));
    }

    /** The front camera's video flash mode is kept apart from its photo flash mode. */
    @Test
    public void flashInVideoModeOnTheFrontCameraKeepsTorch() {
        CameraProperties properties = new CameraProperties("auto", "off", Device.FRONT_CAMERA, "auto", false);
        properties.setFlashMode("on", Device.FRONT_CAMERA);
        // The photo and video flash modes start from different values, so a mix-up between them
        // would show in the asserts below.
        properties.setFlashModeVideo("off", Device.FRONT_CAMERA);
        prefs().setCameraProperties(properties);
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        click(R.id.flash);
        assertEquals("torch", parameters().getFlashMode());
        assertEquals("torch", prefs().getCameraProperties().getFlashModeVideo(Device.FRONT_CAMERA));
        // Changing the video flash mode leaves the front camera's photo mode at "on".
        assertEquals("on", prefs().getCameraProperties().getFlashMode(Device.FRONT_CAMERA));
        click(R.id.flash);
        assertEquals("off", prefs().getCameraProperties().getFlashModeVideo(Device.FRONT_CAMERA));
    }

    @Test
    public void exposureSliderSnapsAndSetsTheCompensation() {
        launch();
        click(R.id.exp);
        SeekBar bar = (SeekBar) find(R.id.exposure_selector);
        // Puts the touch at 80% of the bar's track inside its left and right padding.
        float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10, 0));
        Device.settle();
        // The touch at 80% ends on progress 75, which the screen turns into exposure compensation
        // 1.
        assertEquals(75, bar.getProgress());
        assertEquals(1, parameters().getExposureCompensation());
    }

    @Test
    public void hdrSetsTheSceneModeAndGreysFlashAndExposure() {
        launch();
        assertEquals(View.VISIBLE, find(R.id.hdr_wrap).getVisibility());
        click(R.id.hdr);
        assertEquals("hdr", parameters().getSceneMode());
        assertEquals("hdr", prefs().getCameraProperties().getSceneMode());
        // While HDR is on, the flash and exposure buttons are disabled, and they come back once
        // HDR is off.
        assertFalse(find(R.id.flash).isEnabled());
        assertFalse(find(R.id.exp).isEnabled());
        click(R.id.hdr);
        assertEquals("auto", parameters().getSceneMode());
        assertEquals("auto", prefs().getCameraProperties().getSceneMode());
        assertTrue(find(R.id.flash).isEnabled());
        assertTrue(find(R.id.exp).isEnabled());
    }

    @Test
    public void gridInVideoModeIsShownHiddenAndKept() {
        prefs().saveIsVideoPreferenceKey(true);
        launch();
        // The grid is drawn as the background of the parent of thumbs_layout.
        View gridHolder = (View) find(R.id.thumbs_layout).getParent();
        assertEquals(View.VISIBLE, find(R.id.grid_wrap).getVisibility());
        click(R.id.grid);
        assertTrue(prefs().getCameraProperties().isGridMode());
        assertEquals(R.drawable.mn_grid, icon(R.id.grid));
        assertEquals(R.drawable.grid, shadowOf(gridHolder.getBackground()).getCreatedFromResId());
        click(R.id.grid);
        assertFalse(prefs().getCameraProperties().isGridMode());
        assertEquals(R.drawable.mn_grid_off, icon(R.id.grid));
    }

    @Test
    public void pinchOnThePreviewZooms() {
        launch();
        pinch(180, 300);
        int zoomedIn = parameters().getZoom();
        assertTrue(zoomedIn > 0);
        pinch(300, 180);
        // Pinching back only has to lower the zoom below the zoomed-in value, not return it to 0.
        assertTrue(parameters().getZoom() < zoomedIn);
    }

    /** The render thread runs between resume and pause and takes the surface and zoom. */
    @Test
    public void renderThreadRunsWhileResumed() throws Exception {
        ShadowBuild.setModel("Nexus 4");
        launch();
        // mRenderThread is private to the activity, so it is read by reflection.
        RenderThread thread = ReflectionHelpers.getField(mActivity, "mRenderThread");
        assertTrue(thread.isAlive());
        assertNotNull(thread.getCameraTexture());
        assertTrue(shadowOf(camera()).isPreviewing());
        pinch(180, 300);
        // Waits until the render thread has handled what the pinch sent, before its surface and
        // zoom are read.
        awaitRender(thread);
        assertEquals(mActivity.mCameraPreview.getHolder(), thread.getSurfaceHolder());
        assertEquals(mActivity.mCameraPreview.getWidth(), thread.getSurfaceWidth());
        // After the pinch, the render thread's zoom is above 1.
        assertTrue(thread.getZoom() > 1);
        mController.pause();
        // After pause, the thread gets up to ten seconds to end.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // The test completes the lifecycle itself and nulls mController once the activity is
        // destroyed.
        mController.stop().destroy();
        mController = null;
    }

    @Test
    public void headsetButtonWorksAsTheShutter() throws Exception {
        launch();
        // A key-down of KEYCODE_HEADSETHOOK alone, dispatched to the activity, takes a photo just
        // as the shutter does.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Device.settle();
        assertOneScanned("IMG_", "\\.jpg");
    }
}
