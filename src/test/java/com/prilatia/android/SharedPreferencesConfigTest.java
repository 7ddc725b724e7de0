/*
 * Checks that SharedPreferencesConfig gives back what it was given: camera properties, the lists
 * of picture sizes and megapixel values, a video quality and the quick-share choice. Each test
 * first reads a value that was never stored and expects null, or an exception for quick share. It
 * then stores a value and reads it back. The config comes from CameraScreenCase.prefs(), and
 * CameraScreenCase.resetStatics() runs around every test, so one test's stored values do not reach
 * the next. The size test needs real Camera.Size objects, so it takes them from a camera opened on
 * the device that Device.install() sets up.
 */
package com.prilatia.android;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.config.SharedPreferencesConfig.QuickShareChannel;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** SharedPreferencesConfig: the camera properties, the size lists, video qualities and quick share. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesConfigTest {

    private SharedPreferencesConfig mConfig;

    @Before
    public void setUp() {
        // The reset comes before prefs(), so the config used here is fetched after the reset and
        // not left over from an earlier test.
        CameraScreenCase.resetStatics();
        mConfig = CameraScreenCase.prefs();
    }

    @After
    public void tearDown() {
        CameraScreenCase.resetStatics();
    }

    /** Nothing before the first store; every field, flash per camera, read back; nothing after clean. */
    @Test
    public void cameraPropertiesKeepFlashPerCameraAndSizes() {
        assertNull(mConfig.getCameraProperties());
        // The constructor's flash and video flash come back as the back camera's. The two setters
        // below give the front camera other values, so a store that kept one flash pair for both
        // cameras would fail the front asserts.
        CameraProperties props = new CameraProperties("auto", "torch", 1, "hdr", true);
        props.setFlashMode("on", Camera.CameraInfo.CAMERA_FACING_FRONT);
        props.setFlashModeVideo("off", Camera.CameraInfo.CAMERA_FACING_FRONT);
        props.setPictureSizeBackCameraWidth(3264);
        props.setPictureSizeBackCameraHeight(2448);
        props.setPictureSizeBackCameraPosition(1);
        props.setPictureSizeFrontCameraWidth(1600);
        props.setPictureSizeFrontCameraHeight(1200);
        props.setPictureSizeFrontCameraPosition(2);
        mConfig.setCameraProperties(props);

        // The object read back is compared field by field, not by identity, so a store that only
        // cached the given object would still have to keep every field.
        CameraProperties read = mConfig.getCameraProperties();
        assertEquals("auto", read.getFlashMode(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals("torch", read.getFlashModeVideo(Camera.CameraInfo.CAMERA_FACING_BACK));
        assertEquals("on", read.getFlashMode(Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertEquals("off", read.getFlashModeVideo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertEquals(1, read.getHardwareCameraId());
        assertEquals("hdr", read.getSceneMode());
        assertEquals(true, read.isGridMode());
        // All six sizes are packed into one list, so a single assertion covers them and its
        // failure message shows both lists in full.
        assertEquals(Arrays.asList(3264, 2448, 1, 1600, 1200, 2), Arrays.asList(
                read.getPictureSizeBackCameraWidth(), read.getPictureSizeBackCameraHeight(), read.getPictureSizeBackCameraPosition(),
                read.getPictureSizeFrontCameraWidth(), read.getPictureSizeFrontCameraHeight(), read.getPictureSizeFrontCameraPosition()));

        // After cleaning, the read gives null again, the same as before the first store.
        mConfig.cleanCameraProperties();
        assertNull(mConfig.getCameraProperties());
    }

    /** At most three megapixel values and sizes, in their order; a list never saved reads null. */
    @Test
    public void sizeListsKeepUpToThreeInOrder() {
        assertNull(mConfig.getBackCameraMPList());
        // Four values go in and only the first three are kept, in their order: 12.8, 8.0 and 5.0;
        // the 3.1 is dropped.
        mConfig.saveBackCameraMPList(new ArrayList<>(Arrays.asList(12.8f, 8.0f, 5.0f, 3.1f)));
        // A list shorter than three is kept as it is.
        mConfig.saveFrontCameraMPList(new ArrayList<>(Arrays.asList(2.1f, 1.9f)));
        assertEquals(Arrays.asList(12.8f, 8.0f, 5.0f), mConfig.getBackCameraMPList());
        assertEquals(Arrays.asList(2.1f, 1.9f), mConfig.getFrontCameraMPList());

        Device.install();
        // The camera is released before saving, so the sizes are copied out of the parameters
        // first and the device is not left holding an open camera.
        Camera camera = Camera.open(Device.BACK_CAMERA);
        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        camera.release();
        // Back gets sizes 0 to 2 and front gets sizes 3 and 4, so the installed device must report
        // at least five picture sizes. Camera.Size equality compares width and height.
        mConfig.saveBackPicSizes4on3Only3(sizes.subList(0, 3));
        mConfig.saveFrontPicSizes4on3Only3(sizes.subList(3, 5));
        assertEquals(sizes.subList(0, 3), mConfig.getBackPicSizes4on3Only3());
        assertEquals(sizes.subList(3, 5), mConfig.getFrontPicSizes4on3Only3());
    }

    /** A video quality reads back as the profile stored; none stored reads null. */
    @Test
    public void videoQualityReadsBackProfile() {
        assertNull(mConfig.getLastSelectedFrontVideoQuality());
        Device.install();
        // The front camera's 720p profile is stored, and the read-back profile must match its
        // quality and its 1280x720 frame.
        mConfig.setLastSelectedFrontVideoQuality(CamcorderProfile.get(Device.FRONT_CAMERA, CamcorderProfile.QUALITY_720P));
        CamcorderProfile read = mConfig.getLastSelectedFrontVideoQuality();
        assertEquals(CamcorderProfile.QUALITY_720P, read.quality);
        assertEquals(1280, read.videoFrameWidth);
        assertEquals(720, read.videoFrameHeight);
    }

    /** The quick-share choice must be stored before it is read: the start takes that as the first run. */
    @Test
    public void quickShareBeforeAnythingStored() {
        try {
            mConfig.getQuickShare();
            fail("a quick-share choice before any was stored");
        } catch (IllegalArgumentException expected) {
            // the first run
        }
        // Once a channel has been stored, the read no longer throws.
        mConfig.setQuickShare(QuickShareChannel.INSTAGRAM);
        assertEquals(QuickShareChannel.INSTAGRAM, mConfig.getQuickShare());
    }
}
