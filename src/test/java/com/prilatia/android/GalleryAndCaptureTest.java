package com.prilatia.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UIControllersOverlay.openGallery's choice of the newest media, and the review of an
 * image-capture request (Utils.saveImage with a forced file): Cancel and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndCaptureTest extends CameraScreenCase {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /** Nothing stored: the images; a newer video wins; on a tie the image; a gone file: the images. */
    @Test
    public void galleryOpensNewestExistingMedia() throws IOException {
        launch();
        installViewer();
        assertEquals(IMAGES, openGallery());

        insert(IMAGES, "IMG_1.jpg", 2000);
        Uri video = insert(VIDEOS, "VID_1.mp4", 3000);
        assertEquals(video, openGallery());
        Uri image = insert(IMAGES, "IMG_2.jpg", 3000);
        assertEquals(image, openGallery());

        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_2.jpg").delete());
        assertEquals(IMAGES, openGallery());
    }

    private Uri openGallery() {
        click(R.id.gallery);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private Uri insert(Uri collection, String name, long dateTaken) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        assertTrue(file.createNewFile());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, IMAGES.equals(collection) ? "image/jpeg" : "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        return mActivity.getContentResolver().insert(collection, values);
    }

    /** Cancel on the review finishes the activity and writes nothing to the given file. */
    @Test
    public void captureCancelFinishes() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
        launch(captureIntent(out));
        shootForReview();
        click(R.id.imageButtonCancelExport);
        assertTrue(mActivity.isFinishing());
        assertFalse(out.exists());
    }

    /**
     * Back on the review hides it and stays on the camera, writing nothing to the file that the
     * requester made; the next shot's OK returns it.
     */
    @Test
    public void captureBackReturnsToCamera() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
        assertTrue(out.createNewFile());
        launch(captureIntent(out));
        shootForReview();
        mActivity.findViewById(R.id.imageButtonBackExport).performClick();
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.exportView).getVisibility());
        Device.settle();
        assertFalse(mActivity.isFinishing());
        assertEquals(0, out.length());
        shootForReview();
        click(R.id.imageButtonOKExport);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }

    /** A request without EXTRA_OUTPUT saves to DCIM/Camera as usual and then returns RESULT_OK. */
    @Test
    public void captureWithoutOutputSavesToCamera() {
        launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Device.tapShutter(mActivity);
        String[] saved = cameraDir().list();
        assertEquals(1, saved.length);
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
    }
}
