/*
 * Stand-in for the phone's device parts under Robolectric, shared by the start command
 * (com.prilatia.android.StartApp) and the tests: two cameras with their parameters and
 * CamcorderProfiles, the media store, preview frames of a plain scene, faces, and the window's
 * surface callbacks. The shadows DeviceCamera, DeviceMediaScanner and DeviceMediaRecorder must be
 * enabled (robolectric.properties), with NATIVE graphics.
 */
package com.prilatia.android.device;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.prilatia.android.CameraPreview;
import com.prilatia.android.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

@SuppressWarnings("deprecation")
public final class Device {

    public static final int BACK_CAMERA = 0;
    public static final int FRONT_CAMERA = 1;

    private static final long SETTLE_TIMEOUT_MS = 10000;

    /** AsyncTasks run as by default (one after the other), counted so settle() can wait for them. */
    private static final AtomicInteger sPendingTasks = new AtomicInteger();
    private static final Executor COUNTED_TASKS = new Executor() {
        @Override
        public void execute(final Runnable task) {
            sPendingTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        sPendingTasks.decrementAndGet();
                    }
                }
            });
        }
    };

    private Device() {
    }

    /**
     * Installs the back camera (id 0, sensor at 90°) and the front one (id 1, sensor at 270°),
     * their 1080p, 720p and 480p profiles, and the media store; AsyncTasks are counted for
     * settle(). Call before MainActivity starts.
     */
    public static void install() {
        DeviceCamera.reset();
        ShadowCamera.clearCameraInfo();
        addCamera(BACK_CAMERA, Camera.CameraInfo.CAMERA_FACING_BACK, 90,
                "1920x1080,1280x960,1280x720,960x720,640x480,320x240",
                "4128x3096,4128x2322,3264x2448,3264x1836,2592x1944,2048x1536,1600x1200,1280x960,640x480",
                "auto,continuous-picture,continuous-video,infinity,macro",
                "auto,hdr,night,sunset");
        addCamera(FRONT_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT, 270,
                "1920x1080,1280x960,1280x720,960x720,640x480",
                "1920x1080,1600x1200,1280x960,640x480",
                "auto,continuous-picture,continuous-video",
                "auto,night");
        for (int id : new int[]{BACK_CAMERA, FRONT_CAMERA}) {
            addProfile(id, CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000);
            addProfile(id, CamcorderProfile.QUALITY_720P, 1280, 720, 12000000);
            addProfile(id, CamcorderProfile.QUALITY_480P, 640, 480, 2000000);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(COUNTED_TASKS);
    }

    /** ShadowCamera keeps one Parameters per camera id, made at its first open. */
    private static void addCamera(int id, int facing, int orientation, String previewSizes,
                                  String pictureSizes, String focusModes, String sceneModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("video-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        parameters.set("focus-mode-values", focusModes);
        parameters.set("flash-mode-values", "auto,on,off,torch");
        parameters.set("scene-mode-values", sceneModes);
        parameters.set("scene-mode", "auto");
        parameters.set("zoom-supported", "true");
        parameters.set("smooth-zoom-supported", "false");
        parameters.set("max-zoom", "8");
        parameters.set("zoom-ratios", "100,125,150,175,200,250,300,350,400");
        parameters.set("zoom", "0");
        parameters.set("video-snapshot-supported", "true");
        parameters.set("max-num-detected-faces-hw", "5");
        camera.release();
    }

    private static void addProfile(int cameraId, int quality, int width, int height, int videoBitRate) {
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                videoBitRate, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }

    /**
     * The window's part once the activity is shown: surfaceCreated, then (after the layout that
     * may follow) surfaceChanged at the preview's size, on the camera preview's holder.
     */
    public static void showSurface(Activity activity) {
        CameraPreview preview = findPreview(activity.getWindow().getDecorView());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
        settle();
    }

    private static CameraPreview findPreview(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CameraPreview preview = findPreview(group.getChildAt(i));
                if (preview != null) {
                    return preview;
                }
            }
        }
        return null;
    }

    /**
     * An NV21 frame of the plain scene: a dark ground and a bright rectangle, a quarter of the
     * frame wide and high, centred at (x, y), fractions of the frame's width and height (the
     * sensor's view: x along the long side).
     */
    public static byte[] frame(int width, int height, float x, float y) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 16);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = Math.round(x * width) - width / 8;
        int top = Math.round(y * height) - height / 8;
        for (int row = Math.max(0, top); row < Math.min(height, top + height / 4); row++) {
            Arrays.fill(nv21, row * width + Math.max(0, left), row * width + Math.min(width, left + width / 4), (byte) 235);
        }
        return nv21;
    }

    /**
     * Feeds count frames of the plain scene, the shape at (x, y) as in frame(), at the preview
     * size of the camera whose preview runs, each analysed by the engine before the next, then
     * lets the overlays update.
     */
    public static void feedFrames(int count, float x, float y) {
        DeviceCamera camera = DeviceCamera.current();
        Camera.Size size = camera.getPreviewSize();
        for (int i = 0; i < count; i++) {
            camera.feedFrame(frame(size.width, size.height, x, y));
            settle();
        }
    }

    /**
     * Reports faces, each a rectangle in the camera's -1000..1000 space, to the current camera's
     * FaceDetectionListener, while its face detection runs; none reports that no face is seen.
     */
    public static void reportFaces(Rect... rects) {
        Camera.Face[] faces = new Camera.Face[rects.length];
        for (int i = 0; i < rects.length; i++) {
            faces[i] = new Camera.Face();
            faces[i].rect = rects[i];
            faces[i].score = 100;
            faces[i].id = i + 1;
        }
        DeviceCamera.current().reportFaces(faces);
        settle();
    }

    /** A tap on the shutter button, then settle(): in photo mode the JPEG is saved and scanned. */
    public static void tapShutter(Activity activity) {
        activity.findViewById(R.id.shutter).performClick();
        settle();
    }

    /**
     * Runs the main looper until the engine's jobs, the AsyncTasks and the work posted to the
     * main thread are done (10 s at most).
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        boolean busy;
        do {
            DeviceCamera camera = DeviceCamera.current();
            if (camera != null) {
                camera.awaitPreviewCallbackJobs();
            }
            main.idle();
            busy = sPendingTasks.get() > 0;
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while ((busy || !main.isIdle()) && System.currentTimeMillis() < end);
    }
}
