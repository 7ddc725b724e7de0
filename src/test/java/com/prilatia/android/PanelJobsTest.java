/*
 * Runs each settings panel and camera job end to end from MainActivity's controls and checks three
 * things: what is stored in the preferences, the live camera parameters, and the intents that get
 * started. Most tests launch the screen, open the advanced settings, click rows by id, and then
 * look at which panels are shown. The quick-share test pauses the Choreographer and moves the
 * clock by hand so it can sample the button's fade at fixed times. The image-capture test sets the
 * output file in its launch intent and reads it back as a bitmap.
 */
package com.prilatia.android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.prilatia.android.config.SharedPreferencesConfig.QuickShareChannel;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panel jobs: gallery, advanced settings, picture size and video quality menus, quick share,
 * and the image-capture request.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest extends CameraScreenCase {

    /** The gallery waits for the scan behind a progress panel, then views the newest photo. */
    @Test
    public void galleryOpensNewestMediaAfterPendingScan() {
        launch();

        installViewer();
        mActivity.findViewById(R.id.shutter).performClick();
        mActivity.findViewById(R.id.gallery).performClick();
        // Commits the progress panel now, so the count below sees it before any scan work runs.
        mActivity.getFragmentManager().executePendingTransactions();
        assertEquals("progress panel", 1, panels());
        // No viewer intent may start while the scan is still pending.
        assertNull(nextStarted());

        // Letting the pending work run ends the scan, closes the panel and starts the viewer.
        Device.settle();
        assertEquals(0, panels());
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(newest(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), intent.getData());
    }

    private Uri newest(Uri collection) {
        // Sorting by descending _id puts the newest row first; an empty collection fails the
        // assertion. The cursor is closed when the block ends.
        try (Cursor c = mActivity.getContentResolver().query(collection, new String[]{"_id"}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(collection, c.getLong(0));
        }
    }

    /** The switches are kept, ? opens help screens 1-4, About opens AboutActivity, Back closes. */
    @Test
    public void advancedSettingsPanel() {
        launch();
        // Set to true beforehand, so the check below shows the settings forcing it off.
        prefs().setSaveToSd(true);
        openSettings();
        click(R.id.multi_object);
        click(R.id.object_on_edge);
        click(R.id.auto_selfie);
        click(R.id.symmetry_guidance);
        assertTrue(prefs().getIsMultiObjectSelectionEnabled());
        assertTrue(prefs().getIsCutEdgeEnabled());
        // Each click toggles its switch, so auto selfie ends off because it starts on.
        assertFalse(prefs().getIsAutoSelfieEnabled());
        assertTrue(prefs().getIsSymmetryGuidanceEnabled());
        // No SD card from API 19 on: the row is hidden and the flag forced off.
        assertFalse(shown(R.id.sd_card_leyout));
        assertFalse(prefs().getSaveToSd());

        // The help buttons are listed in screen order: index i must open screen i + 1, so the
        // cut-edge one (i = 1) opens screen 2.
        int[] helps = {R.id.multiObjSwitch_question_mark, R.id.cut_edge_question_mark,
                R.id.auto_selfie_question_mark, R.id.symmetry_guidance_question_mark};
        for (int i = 0; i < helps.length; i++) {
            click(helps[i]);
            Intent help = nextStarted();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            // The default 0 makes a missing extra fail the check.
            assertEquals(i + 1, help.getIntExtra("screen_to_display", 0));
        }
        click(R.id.about_app);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());

        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        assertFalse(shown(R.id.checkBox_multi_object));
        // Back closes only the panel and leaves the activity running.
        assertFalse(mActivity.isFinishing());
    }

    /** Three sizes per camera in MP; OK applies and keeps them; Cancel returns to settings. */
    @Test
    public void pictureSizeMenu() {
        launch();
        openSettings();
        click(R.id.camera_picture_size);
        // The three labels are joined with "|", so one assertion covers the whole row.
        assertEquals("12.8 MP|5.0 MP|1.9 MP", text(R.id.back_high) + "|" + text(R.id.back_med) + "|" + text(R.id.back_small));
        assertEquals("1.9 MP|1.2 MP|0.3 MP", text(R.id.front_high) + "|" + text(R.id.front_med) + "|" + text(R.id.front_small));
        click(R.id.back_med);
        click(R.id.front_small);
        click(R.id.ok);
        assertFalse(shown(R.id.back_med));

        CameraProperties props = prefs().getCameraProperties();
        // Positions count from the top: back medium is 2592x1944 at position 1, and front small is
        // 640x480 at position 2.
        assertEquals(Arrays.asList(2592, 1944, 1, 640, 480, 2), Arrays.asList(
                props.getPictureSizeBackCameraWidth(), props.getPictureSizeBackCameraHeight(), props.getPictureSizeBackCameraPosition(),
                props.getPictureSizeFrontCameraWidth(), props.getPictureSizeFrontCameraHeight(), props.getPictureSizeFrontCameraPosition()));
        // The open camera is the back one, so its live picture size must already equal the new
        // back choice.
        Camera.Size live = mActivity.mCameraPreview.safeGetParameters().getPictureSize();
        assertEquals(2592 + "x" + 1944, live.width + "x" + live.height);

        openSettings();
        click(R.id.camera_picture_size);
        // Cancel stores nothing and returns to the settings panel.
        click(R.id.cancel);
        assertFalse(shown(R.id.back_med));
        assertTrue(shown(R.id.checkBox_multi_object));
        // Back closes the panel it returned to, and the camera stays
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        assertFalse(shown(R.id.checkBox_multi_object));
        assertFalse(mActivity.isFinishing());
    }

    /** Up to three profiles per camera; OK applies (in video mode) and keeps them. */
    @Test
    public void videoQualityMenu() {
        launch();
        click(R.id.video);
        // Entering video mode is expected to set a preview 1920 pixels wide.
        assertEquals(1920, mActivity.mCameraPreview.safeGetParameters().getPreviewSize().width);
        openSettings();
        click(R.id.video_video_quality);
        assertEquals(mActivity.getString(R.string.settings_advanced_video_full_hd), text(R.id.back_high));
        assertEquals(mActivity.getString(R.string.settings_advanced_video_hd), text(R.id.back_med));
        assertEquals("480p", text(R.id.back_small));
        click(R.id.back_small);
        click(R.id.front_med);
        click(R.id.ok);
        assertFalse(shown(R.id.back_small));
        // Back small maps to 480p and front medium to 720p.
        assertEquals(CamcorderProfile.QUALITY_480P, prefs().getLastSelectedBackVideoQuality().quality);
        assertEquals(CamcorderProfile.QUALITY_720P, prefs().getLastSelectedFrontVideoQuality().quality);
        Camera.Size live = mActivity.mCameraPreview.safeGetParameters().getPreviewSize();
        // OK in video mode resizes the live preview at once, down to 640x480.
        assertEquals(640 + "x" + 480, live.width + "x" + live.height);
    }

    /** On the first run with a share app installed, the quick-share panel asks once. */
    @Test
    public void quickShareAskedOnceOnFirstRun() {
        installApp(QuickShareChannel.WAHTSAPP.packageName);
        launch();
        assertTrue(shown(R.id.button_whatsapp));
        assertFalse(shown(R.id.button_facebook));
        // The stored choice already reads the installed app before any pick; picking none then
        // overwrites it.
        assertEquals(QuickShareChannel.WAHTSAPP, prefs().getQuickShare());
        click(R.id.button_none);
        assertEquals(QuickShareChannel.NONE, prefs().getQuickShare());
        assertFalse(shown(R.id.button_whatsapp));

        // The panel must not come back after a pause and resume, because it is asked only once.
        mController.pause().resume();
        Device.showSurface(mActivity);
        assertFalse(shown(R.id.button_whatsapp));
    }

    /** After a photo the chosen app's button shows for 3 s; a tap sends the photo to it. */
    @Test
    public void quickShareButtonSharesPhoto() {
        installApp(QuickShareChannel.WAHTSAPP.packageName);
        prefs().setQuickShare(QuickShareChannel.WAHTSAPP);
        launch();
        // Frames run only as the clock is advanced below.
        ShadowChoreographer.setPaused(true);
        Device.tapShutter(mActivity);
        View button = mActivity.findViewById(R.id.quick_share_button);
        advance(3000);
        // After 3000 ms the button is still fully shown.
        assertEquals(1f, button.getAlpha(), 0.01f);

        int[] at = new int[2];
        button.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner, so half the size is added to tap the
        // center.
        tapAt(at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(QuickShareChannel.WAHTSAPP.packageName, share.getPackage());
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the shared file's name is checked, against the IMG_*.jpg pattern.
        assertTrue(new File(photo.getPath()).getName().matches("IMG_.*\\.jpg"));

        advance(1500);
        // At 4500 ms in all, the button has faded out and a tap on it starts nothing.
        assertEquals(0f, button.getAlpha(), 0.01f);
        tapAt(at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        assertNull(nextStarted());
        // the next photo's button shows at once too
        Device.tapShutter(mActivity);
        advance(200);
        // Only 200 ms after the next shot, the button is fully shown again.
        assertEquals(1f, button.getAlpha(), 0.01f);
    }

    /** An image-capture request previews the shot; OK writes the JPEG and returns RESULT_OK. */
    @Test
    public void imageCaptureOkWritesJpeg() throws Exception {
        // The capture is written to a file in the app's cache dir, which is passed in the launch
        // intent.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
        MainActivity activity = launch(captureIntent(out));
        shootForReview();
        // The shot is shown for review before anything is written.
        assertNotNull(((ImageView) mActivity.findViewById(R.id.imageViewExport)).getDrawable());
        click(R.id.imageButtonOKExport);
        Device.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful decode shows that a readable image was written to the file.
        assertNotNull(BitmapFactory.decodeFile(out.getPath()));
    }

}
