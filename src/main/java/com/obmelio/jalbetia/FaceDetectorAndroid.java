package com.obmelio.jalbetia;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * Singleton that keeps the latest faces from the camera's face detection, with the device
 * orientation they are read in, and hands them to the engine before each analysis.
 */
class FaceDetectorAndroid {

    private static FaceDetectorAndroid instance = new FaceDetectorAndroid();

    /** left, top, right, bottom of each face, in the camera's -1000..1000 space */
    private int[] faces = new int[0];
    private boolean frontCamera;
    private int orientation;

    public static FaceDetectorAndroid getInstance() {
        return instance;
    }

    /**
     * The rects are copied, since listeners may change the faces in place afterwards.
     */
    synchronized void setFaces(Camera.Face[] cameraFaces, boolean frontCamera) {
        faces = new int[cameraFaces.length * 4];
        for (int i = 0; i < cameraFaces.length; i++) {
            Rect rect = cameraFaces[i].rect;
            faces[i * 4] = rect.left;
            faces[i * 4 + 1] = rect.top;
            faces[i * 4 + 2] = rect.right;
            faces[i * 4 + 3] = rect.bottom;
        }
        this.frontCamera = frontCamera;
    }

    synchronized void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    synchronized void updateFaces() {
        PhiCamera.setFaces(faces, frontCamera, orientation);
    }
}
