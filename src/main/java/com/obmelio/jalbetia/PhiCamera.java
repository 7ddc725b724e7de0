package com.obmelio.jalbetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps one android.hardware.Camera. Its preview frames go through a CameraEventsManager to the
 * native engine, whose suggestion, markers, symmetry, alerts and mask come back to the listeners
 * registered here. Movement comes from the GyroManager.
 */
public class PhiCamera {

    private static final String TAG = "PhiCamera";

    private static boolean libraryLoaded;

    /**
     * While set, CameraEventsManager keeps the last full-analysis frames.
     */
    public static boolean saveRaw = false;

    static {
        try {
            System.loadLibrary("jalbetia");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            PhiLog.i(TAG, "engine not loaded: " + e.getMessage());
        }
    }

    private final Camera camera;
    private final boolean facingFront;
    private final Camera.Parameters staticParameters;
    private final CameraEventsManager cameraEventsManager;
    private PhiParameters phiParameters = new PhiParameters();
    private double lastBoxSize = -2;

    private final List<MarkersEventListener> markersEventListeners = new CopyOnWriteArrayList<MarkersEventListener>();
    private final List<SuggestionEventListener> suggestionEventListeners = new CopyOnWriteArrayList<SuggestionEventListener>();
    private final List<MovementListener> movementListeners = new CopyOnWriteArrayList<MovementListener>();
    private final List<AlertListener> alertListeners = new CopyOnWriteArrayList<AlertListener>();
    private final List<SymmetryListener> symmetryListeners = new CopyOnWriteArrayList<SymmetryListener>();
    private final List<MaskEventListener> maskEventListeners = new CopyOnWriteArrayList<MaskEventListener>();

    // The engine's natives (stubs/native stands in for the engine here).
    static native void analyzeImage(boolean drawMask, double[] returnValues, float[][] alerts, Rect[] meteringPoints);
    static native int updateMarkers(int[] markers, double[] suggestion);
    static native void setFaces(int[] faces, boolean frontCamera, int orientation);
    public static native void setOrientation(int orientation);
    public native void addPoint(int x, int y);
    private static native void setRulesTreeN(String tree);
    private static native void setParametersN(String parameters);
    private static native void setPhiParametersN(boolean singlePointMode, int markersSpaceWidth, int markersSpaceHeight,
                                                 int maskWidth, int maskHeight, boolean segmentsVisible,
                                                 boolean facesVisible, boolean linesVisible, int background);
    private static native void getMaskN(int[] pixels);

    private PhiCamera(int cameraId) {
        camera = Camera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        facingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        staticParameters = camera.getParameters();
        cameraEventsManager = new CameraEventsManager(this);
    }

    /**
     * A RuntimeException from Camera.open reaches the caller as is.
     *
     * @throws UnsupportedDeviceException when the engine library could not be loaded
     */
    public static PhiCamera open(int cameraId) throws UnsupportedDeviceException {
        if (!libraryLoaded) {
            throw new UnsupportedDeviceException("the analysis engine is not available on this device");
        }
        return new PhiCamera(cameraId);
    }

    public static void setApplicationContext(Context context) {
        GyroManager.getInstance().setApplicationContext(context);
    }

    /** Hands the rules tree (raw/tree) to the engine. */
    public static void setRulesTreeString(String tree) {
        if (libraryLoaded) {
            setRulesTreeN(tree);
        }
    }

    /** Hands the engine's parameters (raw/properties, key=value lines) to the engine. */
    public static void setParameters(String parameters) {
        if (libraryLoaded) {
            setParametersN(parameters);
        }
    }

    /** The parameters as read when the camera was opened. */
    public Camera.Parameters getStaticParameters() {
        return staticParameters;
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    /**
     * Also tells the events manager the preview size and the zoom ratio, for example 2.0 for a
     * zoom ratio of 200.
     */
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
        cameraEventsManager.setPreviewSize(parameters);
        if (parameters.isZoomSupported()) {
            cameraEventsManager.setZoom(parameters.getZoomRatios().get(parameters.getZoom()) / 100.0f);
        }
    }

    /**
     * Frames go to the events manager through a callback buffer of one NV21 frame.
     */
    public void startPreview(boolean isVideo) {
        cameraEventsManager.setVideoMode(isVideo);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        camera.setPreviewCallbackWithBuffer(cameraEventsManager);
        camera.addCallbackBuffer(new byte[size.width * size.height
                * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8]);
        camera.startPreview();
        GyroManager.getInstance().start();
    }

    public void stopPreview() {
        camera.stopPreview();
        GyroManager.getInstance().stop();
    }

    /**
     * The movement listeners added through this camera are removed from the GyroManager.
     */
    public void release() {
        for (MovementListener movementListener : movementListeners) {
            GyroManager.getInstance().removeMovementListener(movementListener);
        }
        movementListeners.clear();
        camera.release();
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
        camera.setPreviewTexture(surfaceTexture);
    }

    public void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public void startSmoothZoom(int value) {
        camera.startSmoothZoom(value);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        camera.takePicture(shutter, raw, jpeg);
    }

    public boolean enableShutterSound(boolean enabled) {
        return camera.enableShutterSound(enabled);
    }

    public void lock() {
        camera.lock();
    }

    public void unlock() {
        camera.unlock();
    }

    public void setCameraToMediaRecorder(MediaRecorder mediaRecorder) {
        mediaRecorder.setCamera(camera);
    }

    /** Starts the camera's face detection where it can detect faces. */
    public void startFaceDetection() {
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    public boolean isFacingFront() {
        return facingFront;
    }

    /** The callback gets the frames after the engine; see CameraEventsManager. */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        cameraEventsManager.setPreviewCallback(previewCallback);
    }

    public void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        cameraEventsManager.setOneShotPreviewCallback(previewCallback);
    }

    public PhiParameters getPhiParameters() {
        return phiParameters;
    }

    public void setPhiParameters(PhiParameters parameters) {
        phiParameters = parameters;
        PhiMaskParameters mask = parameters.maskParameters;
        setPhiParametersN(parameters.singlePointMode, parameters.markersSpaceWidth, parameters.markersSpaceHeight,
                mask.width, mask.height, mask.segmentsVisible, mask.facesVisible, mask.linesVisible, mask.background);
    }

    public void addMarkersEventListener(MarkersEventListener listener) {
        markersEventListeners.add(listener);
    }

    public void addSuggestionEventListener(SuggestionEventListener listener) {
        suggestionEventListeners.add(listener);
    }

    public void addMovementListener(MovementListener listener) {
        movementListeners.add(listener);
        GyroManager.getInstance().addMovementListener(listener);
    }

    public void addAlertListener(AlertListener listener) {
        alertListeners.add(listener);
    }

    public void addSymmetryListener(SymmetryListener listener) {
        symmetryListeners.add(listener);
    }

    public void addMaskEventListener(MaskEventListener listener) {
        maskEventListeners.add(listener);
    }

    public void removeMaskEventListener(MaskEventListener listener) {
        maskEventListeners.remove(listener);
    }

    /**
     * Set on the camera. The faces also go to FaceDetectorAndroid, before the listener sees them.
     */
    public void setFaceDetectionListener(final FaceDetectionListener listener) {
        camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                FaceDetectorAndroid.getInstance().setFaces(faces, facingFront);
                listener.onFaceDetection(faces, PhiCamera.this);
            }
        });
    }

    /** The engine draws a mask only while someone listens for it. */
    boolean isDrawMask() {
        return !maskEventListeners.isEmpty();
    }

    void onSuggestionChanged(double x, double y, double boxSize) {
        lastBoxSize = boxSize;
        for (SuggestionEventListener listener : suggestionEventListeners) {
            listener.onSuggestionChanged(x, y, boxSize);
        }
    }

    /** From the markers engine, which gives no box size: the last analysis' one is passed on. */
    void onSuggestionChanged(double x, double y) {
        for (SuggestionEventListener listener : suggestionEventListeners) {
            listener.onSuggestionChanged(x, y, lastBoxSize);
        }
    }

    /**
     * The non-empty points, in the camera's -1000..1000 space, become the camera's metering
     * areas, where it has any.
     */
    void onMeteringPointsChanged(Rect[] meteringPoints) {
        int max = staticParameters.getMaxNumMeteringAreas();
        if (max > 0) {
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            for (Rect rect : meteringPoints) {
                if (!rect.isEmpty() && areas.size() < max) {
                    areas.add(new Camera.Area(new Rect(rect), 1000));
                }
            }
            if (!areas.isEmpty()) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setMeteringAreas(areas);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Each row is the alert type followed by its values: for 4 the scene type, for 13 the contact
     * lines, four floats each.
     */
    void onAlerts(float[][] alerts, int count) {
        for (int i = 0; i < count; i++) {
            float[] row = alerts[i];
            int type = (int) row[0];
            Map<String, Object> parameters = new HashMap<String, Object>();
            if (type == 4) {
                parameters.put("type", (int) row[1]);
            } else if (type == 13) {
                List<float[]> contactLines = new ArrayList<float[]>();
                for (int j = 1; j + 4 <= row.length; j += 4) {
                    contactLines.add(Arrays.copyOfRange(row, j, j + 4));
                }
                parameters.put("contact_lines", contactLines);
            }
            Alert alert = new Alert(type, parameters);
            for (AlertListener listener : alertListeners) {
                listener.onAlert(alert);
            }
        }
    }

    /** The mask, ARGB pixels at the mask size, becomes a Bitmap. */
    void onMaskChanged() {
        if (isDrawMask()) {
            PhiMaskParameters mask = phiParameters.maskParameters;
            int[] pixels = new int[mask.width * mask.height];
            getMaskN(pixels);
            Bitmap bitmap = Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888);
            for (MaskEventListener listener : maskEventListeners) {
                listener.onMaskChanged(bitmap);
            }
        }
    }

    void onSymmetryChanged(int x, int y) {
        for (SymmetryListener listener : symmetryListeners) {
            listener.onSymmetryChanged(x, y);
        }
    }

    /** The ints are x, y pairs in the markers space. */
    void onMarkersChanged(int[] markers, int size) {
        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < size; i++) {
            points.add(new Point(markers[i * 2], markers[i * 2 + 1]));
        }
        for (MarkersEventListener listener : markersEventListeners) {
            listener.markersChanged(points);
        }
    }

    public interface MarkersEventListener {
        void markersChanged(List<Point> markers);
    }

    /**
     * x and y lie in [-1, 1] with 0 at the centre, x along the frame's long side; -2 means no
     * suggestion.
     */
    public interface SuggestionEventListener {
        void onSuggestionChanged(double x, double y, double boxSize);
    }

    public interface MovementListener extends GyroManager.MovementListener {
    }

    public interface AlertListener {
        void onAlert(Alert alert);
    }

    public interface FaceDetectionListener {
        void onFaceDetection(Camera.Face[] faces, PhiCamera camera);
    }

    /** x and y are the symmetry column and row, in the markers space. */
    public interface SymmetryListener {
        void onSymmetryChanged(int x, int y);
    }

    public interface MaskEventListener {
        void onMaskChanged(Bitmap mask);
    }

    /**
     * An engine alert: its type (the codes in raw/tree) and its parameters.
     */
    public static class Alert {
        private final int type;
        private final Map<String, Object> parameters;

        Alert(int type, Map<String, Object> parameters) {
            this.type = type;
            this.parameters = parameters;
        }

        public int getType() {
            return type;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }
    }

    /**
     * The engine's settings. The markers space is the overlay, long side first; markers,
     * symmetry and contact lines are given in it.
     */
    public static class PhiParameters {
        private boolean singlePointMode;
        private int markersSpaceWidth;
        private int markersSpaceHeight;
        private PhiMaskParameters maskParameters = new PhiMaskParameters();

        public void setSinglePointMode(boolean singlePointMode) {
            this.singlePointMode = singlePointMode;
        }

        /** Takes effect at once, for the SDK's log. */
        public void setShowLog(boolean showLog) {
            PhiLog.showLog = showLog;
        }

        public void setMarkersSpaceWidth(int markersSpaceWidth) {
            this.markersSpaceWidth = markersSpaceWidth;
        }

        public void setMarkersSpaceHeight(int markersSpaceHeight) {
            this.markersSpaceHeight = markersSpaceHeight;
        }

        public PhiMaskParameters getMaskParameters() {
            return maskParameters;
        }

        public void setMaskParameters(PhiMaskParameters maskParameters) {
            this.maskParameters = maskParameters;
        }
    }

    /**
     * The mask's size and what it shows: the segments (the bright region), the faces' outlines
     * and the symmetry lines; background divides the frame's luminance shown behind them, 0 for
     * none.
     */
    public static class PhiMaskParameters {
        private int width;
        private int height;
        private boolean segmentsVisible;
        private boolean facesVisible;
        private boolean linesVisible;
        private int background;

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setSegmentsVisible(boolean segmentsVisible) {
            this.segmentsVisible = segmentsVisible;
        }

        public void setFacesVisible(boolean facesVisible) {
            this.facesVisible = facesVisible;
        }

        public void setLinesVisible(boolean linesVisible) {
            this.linesVisible = linesVisible;
        }

        public void setBackground(int background) {
            this.background = background;
        }
    }
}
