package com.prilatia.android;

import android.hardware.Camera;

import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** CameraPreview's rules: the picture sizes it keeps per camera and its flash cycles. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraPreviewTest extends CameraScreenCase {

    /** Changes a camera parameter before the app opens the camera. */
    private static void setParameter(int cameraId, String key, String value) {
        Camera camera = Camera.open(cameraId);
        camera.getParameters().set(key, value);
        camera.release();
    }

    private static String sizes(List<Camera.Size> sizes) {
        StringBuilder text = new StringBuilder();
        for (Camera.Size size : sizes) {
            text.append(size.width).append('x').append(size.height).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Back: 4:3 within 1% and over 1.5 MP, sorted, middle at size / 2. Front: exactly 4:3, the
     * first three the camera lists. The largest back size becomes the first run's picture size.
     */
    @Test
    public void keepsTheLargestMiddleAndSmallest4by3PictureSizes() {
        setParameter(Device.BACK_CAMERA, "picture-size-values",
                "1440x1080,4000x2250,1400x1050,3264x2448,4000x3000,1600x1200,3264x2450,2048x1536");
        setParameter(Device.FRONT_CAMERA, "picture-size-values", "640x480,1920x1080,1600x1200,1280x960,2048x1536");
        launch();
        CameraPreview preview = mActivity.mCameraPreview;
        assertEquals("4000x3000 2048x1536 1440x1080", sizes(preview.getBackPicSizes4on3Only3()));
        assertEquals(Arrays.asList(12.0f, 3.1f, 1.6f), preview.getBackCameraMPList());
        assertEquals("1600x1200 1280x960 640x480", sizes(preview.getFrontPicSizes4on3Only3()));
        assertEquals(Arrays.asList(1.9f, 1.2f, 0.3f), preview.getFrontCameraMPList());
        assertEquals("4000x3000", sizes(Arrays.asList(preview.safeGetParameters().getPictureSize())));
        assertEquals(4000, prefs().getCameraProperties().getPictureSizeBackCameraWidth());
    }

    /** An unknown photo mode goes to off; a video mode other than torch and off stays as it is. */
    @Test
    public void flashCyclesHandleUnknownStoredModes() {
        prefs().setCameraProperties(new CameraProperties("red-eye", "auto", Device.BACK_CAMERA, "auto", false));
        launch();
        click(R.id.flash);
        assertEquals("off", prefs().getCameraProperties().getFlashMode(Device.BACK_CAMERA));
        assertEquals("off", mActivity.mCameraPreview.safeGetParameters().getFlashMode());
        click(R.id.video);
        click(R.id.flash);
        assertEquals("auto", prefs().getCameraProperties().getFlashModeVideo(Device.BACK_CAMERA));
    }

    /** Without flash mode on, the camera counts as having no flash: both cycles stay off. */
    @Test
    public void flashStaysOffWithoutAFlashUnit() {
        setParameter(Device.BACK_CAMERA, "flash-mode-values", "off,torch");
        prefs().setCameraProperties(new CameraProperties("off", "off", Device.BACK_CAMERA, "auto", false));
        launch();
        click(R.id.flash);
        assertEquals("off", prefs().getCameraProperties().getFlashMode(Device.BACK_CAMERA));
        click(R.id.video);
        click(R.id.flash);
        assertEquals("off", prefs().getCameraProperties().getFlashModeVideo(Device.BACK_CAMERA));
        assertEquals("off", mActivity.mCameraPreview.safeGetParameters().getFlashMode());
    }
}
