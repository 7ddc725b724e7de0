/*
 * Stand-in for the phone's camera device under Robolectric: Robolectric's ShadowCamera, with a
 * takePicture that hands the JPEG callback a real JPEG of the current preview frame (Robolectric's
 * hands it byte[0]), preview frames and faces delivered to the app's callbacks on request, and
 * the camera whose preview runs kept for Device. As on the phone, faces come only while face
 * detection runs: Camera's own startFaceDetection starts it (and throws while it runs), and
 * stopFaceDetection, stopPreview, takePicture and release stop it.
 */
package com.prilatia.android.device;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Future;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    /** The camera whose preview was started last, until it is released. */
    private static DeviceCamera sCurrent;

    @RealObject
    private Camera mCamera;
    private byte[] mFrame;
    private Camera.FaceDetectionListener mFaceListener;

    static void reset() {
        sCurrent = null;
    }

    static DeviceCamera current() {
        return sCurrent;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        sCurrent = this;
    }

    /** As the device's camera does, stopping the preview also stops face detection. */
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        mCamera.stopFaceDetection();
    }

    @Implementation
    protected void release() {
        super.release();
        mCamera.stopFaceDetection();
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        mFaceListener = listener;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        mCamera.stopFaceDetection();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(new byte[0], mCamera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(toJpeg(), mCamera);
        }
    }

    Camera.Size getPreviewSize() {
        return mCamera.getParameters().getPreviewSize();
    }

    /** Hands one NV21 frame at the preview size to the preview callback, while the preview runs. */
    void feedFrame(byte[] nv21) {
        if (isPreviewing()) {
            mFrame = nv21;
            invokePreviewCallback(nv21);
        }
    }

    void reportFaces(Camera.Face[] faces) {
        boolean running = ReflectionHelpers.getField(mCamera, "mFaceDetectionRunning");
        if (mFaceListener != null && running) {
            mFaceListener.onFaceDetection(faces, mCamera);
        }
    }

    /**
     * Waits for the jobs the preview callback started (the SDK's events manager keeps them as
     * Futures).
     */
    void awaitPreviewCallbackJobs() {
        Object callback = ReflectionHelpers.getField(this, "previewCallback");
        if (callback == null) {
            return;
        }
        try {
            for (Field field : callback.getClass().getDeclaredFields()) {
                if (Future.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Future<?> job = (Future<?>) field.get(callback);
                    if (job != null) {
                        job.get();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The last frame fed at the current preview size, or the plain scene with the shape in the
     * middle, as a JPEG. (YuvImage.compressToJpeg writes nothing under Robolectric, so the NV21
     * frame goes through a Bitmap.)
     */
    private byte[] toJpeg() {
        Camera.Size size = getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] nv21 = mFrame;
        if (nv21 == null || nv21.length != width * height * 3 / 2) {
            nv21 = Device.frame(width, height, 0.5f, 0.5f);
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int uv = width * height + (row / 2) * width + (col & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
