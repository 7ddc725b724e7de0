/*
 * Receives camera preview frames, passes them into native code and runs two background analyses on
 * them. A full analysis sends its suggestion, metering points, alerts and mask updates to the
 * PhiCamera, and a markers pass sends its suggestion, symmetry and markers there too. Each kind of
 * task is resubmitted only after its previous run has finished, so frames that arrive while a task
 * is busy are not analysed by it but are still forwarded to the preview callbacks. The sync lock
 * guards the callbacks, the preview size and the task futures. While raw saving is on,
 * full-analysis frames are also copied into a ring of the last thirty frames, which getLastRawData
 * reads back.
 */
package com.obmelio.jalbetia;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

class CameraEventsManager implements Camera.PreviewCallback {

    private static final String TAG = "CameraEventsManager";
    /**
     * Size of the ring of raw frames that generateMat fills and getLastRawData reads back.
     */
    private static final int NUM_OF_FRAMES_TO_KEEP = 30;
    private final Object sync = new Object();
    /**
     * Reset to false for each preview frame; the first generateMat call on that frame flips it to
     * true, so only that call tells native code it may start a new task.
     */
    private AtomicBoolean latestMat = new AtomicBoolean(false);
    private Camera.PreviewCallback previewCallbackInternal;
    private Camera.PreviewCallback oneShotPreviewCallbackInternal;
    private PhiCamera phiCamera;
    /**
     * Filled by analyzeImage: the first three entries are passed on as the suggestion, and the
     * fourth is the number of alerts written into alerts.
     */
    double[] returnValues = {-2, -2, -2, -2};

    float[][] alerts = new float[10][];
    Rect[] meteringPoints = new Rect[5];


    private boolean videoMode;
    private double[] suggestion = new double[4];
    private int[] markers = new int[1000];
    private int markersSize;
    private final Object markersSync = new Object();

    /**
     * Three threads, but at most one analysis task and one markers task are in flight, because
     * each is resubmitted only when its future is done.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    private Future<?> analysisFuture;
    private Future<?> markersEngineFuture;

    private final Object lastDataSync = new Object();
    /**
     * Ring of copied raw frames; nextIndex is the slot to overwrite next, which is also the oldest
     * frame once the ring is full.
     */
    private byte[][] lastData;
    private int nextIndex = 0;

    private byte[] buffer;
    private int width = 0;
    private int height = 0;
    private int format = 0;
    /**
     * Set once per instance from the device model; it selects setImageDataN2, which also receives
     * the inverse zoom.
     */
    private boolean isNexus4 = isNexus4();
    private float zoom = 1.0f;

    native void setImageDataN(byte[] buffer, boolean allowNewTask, boolean fullAnalysis);
    native void setImageDataN2(byte[] buffer, boolean allowNewTask, boolean fullAnalysis, float zoom);
    native void setPreviewSizeN(int width, int height);

    private Runnable analysisRunnable = new Runnable() {
        @Override
        public void run() {

            PhiLog.d(TAG, "face detection");

            FaceDetectorAndroid.getInstance().updateFaces();

            PhiLog.d(TAG, "main");

            PhiCamera.analyzeImage(phiCamera.isDrawMask(), returnValues, alerts, meteringPoints);

            phiCamera.onSuggestionChanged(returnValues[0], returnValues[1], returnValues[2]);
            phiCamera.onMeteringPointsChanged(meteringPoints);

            // Alerts are forwarded only when the analysis reports at least one.
            if (returnValues[3] > 0) {
                phiCamera.onAlerts(alerts, (int)returnValues[3]);
            }

            phiCamera.onMaskChanged();


            PhiLog.d(TAG, "main out");
        }
    };

    private Runnable markersEngineRunnable =
            new Runnable() {
                @Override
                public void run() {

                    PhiLog.d(TAG, "markers");

                    markersSize = PhiCamera.updateMarkers(markers, suggestion);

                    // The markers suggestion is forwarded only when both of its first two values
                    // lie within -1..1; otherwise the last suggestion stays in place.
                    if (suggestion[0]>=-1 && suggestion[0]<=1 && suggestion[1]>=-1 && suggestion[1]<=1) {
                        phiCamera.onSuggestionChanged(suggestion[0], suggestion[1]);
                    }

                    // The third and fourth suggestion entries are truncated to int and reported as
                    // symmetry.
                    phiCamera.onSymmetryChanged((int)suggestion[2], (int)suggestion[3]);
                    phiCamera.onMarkersChanged(markers, markersSize);

                    PhiLog.d(TAG, "markers out");
                }
            };


    public CameraEventsManager(PhiCamera phiCamera) {

        this.phiCamera = phiCamera;

        // Each slot holds an empty rect before the first analysis writes into it.
        for (int i = 0; i < meteringPoints.length; i++) {
            meteringPoints[i] = new Rect(0, 0, 0, 0);

        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer is null until a preview size has been applied, so the first frame reads the
        // size from the camera.
        if (buffer == null) {
            setPreviewSize(camera.getParameters());
        }
        synchronized (sync) {
            latestMat.set(false);
            if (!videoMode) {
                // The frame goes to native code just before its task is submitted, so a busy
                // analysis or markers pass skips the frame.
                if (analysisFuture == null || analysisFuture.isDone()) {
                    generateMat(data, true);
                    analysisFuture = threadPoolExecutor.submit(analysisRunnable);
                }
                if (markersEngineFuture == null || markersEngineFuture.isDone()) {
                    generateMat(data, false);

                    markersEngineFuture = threadPoolExecutor.submit(markersEngineRunnable);
                }
            }
            // A one-shot callback takes this frame in place of the regular callback and is then
            // cleared, so the regular callback misses that one frame.
            if (oneShotPreviewCallbackInternal != null) {
                oneShotPreviewCallbackInternal.onPreviewFrame(data, camera);
                oneShotPreviewCallbackInternal = null;
            } else if (previewCallbackInternal != null) {
                previewCallbackInternal.onPreviewFrame(data, camera);
            }
        }


        // Hands the preview buffer back to the camera so it can deliver later frames into it; this
        // happens whether or not any analysis ran.
        camera.addCallbackBuffer(buffer);

    }

    private synchronized void generateMat(byte[] data, boolean full) {

        // Only full-analysis frames are recorded, and only while PhiCamera.saveRaw is set.
        if(PhiCamera.saveRaw && full) {
            synchronized (lastDataSync) {
                if (lastData == null) {
                    lastData = new byte[NUM_OF_FRAMES_TO_KEEP][];
                }
                // A slot is reallocated when it is empty or when the frame size has changed.
                if (lastData[nextIndex] == null || lastData[nextIndex].length != data.length) {
                    lastData[nextIndex] = new byte[data.length];
                }
                System.arraycopy(data, 0, lastData[nextIndex], 0, lastData[nextIndex].length);
                nextIndex = (nextIndex + 1) % NUM_OF_FRAMES_TO_KEEP;
            }
        }

        // the new-frame flag is true only for the first call after a preview frame arrives
        if(isNexus4) {
            // Nexus 4 devices pass the inverse zoom; for example, a zoom of 2.0 becomes 0.5.
            setImageDataN2(data, !latestMat.getAndSet(true), full, 1.0f / zoom);
        } else {
            setImageDataN(data, !latestMat.getAndSet(true), full);
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        synchronized (sync) {
            previewCallbackInternal = previewCallback;
        }

    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        synchronized (sync) {
            oneShotPreviewCallbackInternal = previewCallback;
        }
    }

    public void setPreviewSize(Camera.Parameters parameters) {
        synchronized (sync) {
            // The native size and the buffer change only when the width, height or format differs
            // from the values last applied.
            if (parameters.getPreviewSize().width != width || parameters.getPreviewSize().height != height
                    || parameters.getPreviewFormat() != format) {

                width = parameters.getPreviewSize().width;
                height = parameters.getPreviewSize().height;
                format = parameters.getPreviewFormat();
                setPreviewSizeN(width, height);
                // The buffer size follows the format's bits per pixel; NV21 uses 12 bits, so a
                // 640x480 preview needs 1.5 bytes per pixel, or 460800 bytes.
                double bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8.0;

                buffer = new byte[(int) (width * height * bytesPerPixel)];
            }
        }
    }

    public void setPhiCamera(PhiCamera phiCamera) {
        this.phiCamera = phiCamera;
    }


    public void setVideoMode(boolean videoMode) {
        // In video mode onPreviewFrame starts no analysis but still forwards frames to the
        // callbacks.
        this.videoMode = videoMode;
    }

    public boolean isVideoMode() {
        return this.videoMode;
    }

    public byte[] getLastRawData(){
        synchronized (lastDataSync){
            // Joins the thirty stored frames oldest first; the loop advances nextIndex thirty
            // times, so it ends where it began and later recording continues unchanged.
            byte[] toReturn = new byte[lastData[0].length * NUM_OF_FRAMES_TO_KEEP];
            for (int i = 0; i < NUM_OF_FRAMES_TO_KEEP; i++){
                System.arraycopy(lastData[nextIndex], 0, toReturn, lastData[0].length * i, lastData[0].length);
                nextIndex = (nextIndex +1) % NUM_OF_FRAMES_TO_KEEP;
            }
            return toReturn;
        }

    }

    private static boolean isNexus4(){
        return "Nexus 4".equals(Build.MODEL);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }
}
