package com.prilatia.android.data.model.local;

import android.hardware.Camera;
import android.media.CamcorderProfile;

/**
 * Class which holds the configuration of the hardware camera, and the camera
 * settings.
 *
 */
public class CameraProperties {

    /**
     * Flash mode.
     */
    private String          flashMode;

    /**
     * Front-camera flash mode. The constructor leaves it unset, so it is null until setFlashMode
     * is called with the front facing id.
     */
    private String flashModeFront;

    /**
     * Flash mode while recording videos.
     */
    private String          flashModeVideo;

    /**
     * Front-camera video flash mode, null until set through setFlashModeVideo.
     */
    private String flashModeVideoFront;

    /**
     * Hardware id of the camera to be opened.
     */
    private int             hardwareCameraId;

    /**
     * Scene mode of the camera, identifies the predefined scene categories.
     */
    private String          sceneMode;

    /**
     * Defines whether a grid is displayed on the screen to help on taking the
     * pictures or not.
     */
    private boolean         gridMode;

    /**
     * Picture-size fields keep Java's default of 0 until their setters run; front and back are
     * stored separately.
     */
    private int pictureSizeFrontCameraWidth;

    private int pictureSizeFrontCameraHeight;

    private int pictureSizeBackCameraWidth;

    private int pictureSizeBackCameraHeight;

    private int pictureSizeFrontCameraPosition;

    private int pictureSizeBackCameraPosition;

    private Camera.Size pictureSizeFrontCamera;

    private Camera.Size pictureSizeBackCamera;

    /**
     * Null until the matching setter is called.
     */
    private CamcorderProfile cameraProfileFront;

    private CamcorderProfile cameraProfileBack;

    /**
     * Fills only the default (back) flash modes. Front flash modes, picture sizes and profiles
     * keep Java defaults, null or 0.
     */
    public CameraProperties(String flashMode, String flashModeVideo,
                            int hardwareCameraId, String sceneMode, boolean gridMode) {
        this.flashMode = flashMode;
        this.flashModeVideo = flashModeVideo;
        this.hardwareCameraId = hardwareCameraId;
        this.sceneMode = sceneMode;
        this.gridMode = gridMode;
    }

    /**
     * Get the flash mode property.
     *
     * @return flash mode
     */
    public String getFlashMode(int cameraId) {
        // Only a cameraId equal to CAMERA_FACING_FRONT (1) selects the front field. Every other
        // value, including 0 and unknown ids, returns the default field.
        String resultFlashMode = null;
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            resultFlashMode = flashModeFront;
        } else {
            resultFlashMode = flashMode;
        }
        return resultFlashMode;
    }

    /**
     * Set the flash mode property.
     *
     * @param flashMode
     *            value for the flash mode property.
     */
    public void setFlashMode(String flashMode, int cameraId) {
        // Routes by the same rule as getFlashMode, so a value is read back only with an id on the
        // same side.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            this.flashModeFront = flashMode;
        } else {
            this.flashMode = flashMode;
        }
    }

    /**
     * Get the flash mode for video property.
     *
     * @return flash mode video
     */
    public String getFlashModeVideo(int cameraId) {
        // Same front/default routing as getFlashMode, applied to the video flash modes.
        String resultFlashMode = null;
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            resultFlashMode = flashModeVideoFront;
        } else {
            resultFlashMode = flashModeVideo;
        }
        return resultFlashMode;
    }

    /**
     * Set the flash mode for video property.
     *
     * @param flashModeVideo
     *            value for the flash mode property for videos.
     */
    public void setFlashModeVideo(String flashModeVideo, int cameraId) {
        // Mirrors getFlashModeVideo, so ids other than CAMERA_FACING_FRONT all write the shared
        // default field.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            this.flashModeVideoFront = flashModeVideo;
        } else {
            this.flashModeVideo = flashModeVideo;
        }
    }

    /**
     * Get the hardware camera id property.
     *
     * @return hardware camera id
     */
    public int getHardwareCameraId() {
        return hardwareCameraId;
    }

    /**
     * Set the hardware camera id property.
     *
     * @param hardwareCameraId
     *            value for the hardware camera id property.
     */
    public void setHardwareCameraId(int hardwareCameraId) {
        // Changes only the stored id; the flash modes are still routed by the id passed to each
        // call.
        this.hardwareCameraId = hardwareCameraId;
    }

    /**
     * Get the scene mode property.
     *
     * @return scene mode
     */
    public String getSceneMode() {
        return sceneMode;
    }

    /**
     * Set the scene mode property.
     *
     * @param sceneMode
     *            value for the scene mode property.
     */
    public void setSceneMode(String sceneMode) {
        this.sceneMode = sceneMode;
    }

    /**
     * Get the grid mode property.
     *
     * @return grid mode
     */
    public boolean isGridMode() {
        return gridMode;
    }

    /**
     * Set the grid mode property.
     *
     * @param gridMode
     *            value for the grid mode property.
     */
    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public int getPictureSizeFrontCameraWidth() {
        return pictureSizeFrontCameraWidth;
    }

    public void setPictureSizeFrontCameraWidth(int pictureSizeFrontCameraWidth) {
        this.pictureSizeFrontCameraWidth = pictureSizeFrontCameraWidth;
    }

    public int getPictureSizeFrontCameraHeight() {
        return pictureSizeFrontCameraHeight;
    }

    public void setPictureSizeFrontCameraHeight(int pictureSizeFrontCameraHeight) {
        this.pictureSizeFrontCameraHeight = pictureSizeFrontCameraHeight;
    }

    public int getPictureSizeBackCameraWidth() {
        return pictureSizeBackCameraWidth;
    }

    public void setPictureSizeBackCameraWidth(int pictureSizeBackCameraWidth) {
        this.pictureSizeBackCameraWidth = pictureSizeBackCameraWidth;
    }

    public int getPictureSizeBackCameraHeight() {
        return pictureSizeBackCameraHeight;
    }

    public void setPictureSizeBackCameraHeight(int pictureSizeBackCameraHeight) {
        this.pictureSizeBackCameraHeight = pictureSizeBackCameraHeight;
    }

    /**
     * Stored as given, 0 until set; the value is not checked against any size list here.
     */
    public int getPictureSizeFrontCameraPosition() {
        return pictureSizeFrontCameraPosition;
    }

    public void setPictureSizeFrontCameraPosition(
            int pictureSizeFrontCameraPosition) {
        this.pictureSizeFrontCameraPosition = pictureSizeFrontCameraPosition;
    }

    public int getPictureSizeBackCameraPosition() {
        return pictureSizeBackCameraPosition;
    }

    public void setPictureSizeBackCameraPosition(
            int pictureSizeBackCameraPosition) {
        this.pictureSizeBackCameraPosition = pictureSizeBackCameraPosition;
    }

    public CamcorderProfile getCameraProfileFront() {
        return cameraProfileFront;
    }

    public void setCameraProfileFront(CamcorderProfile cameraProfileFront) {
        this.cameraProfileFront = cameraProfileFront;
    }

    public CamcorderProfile getCameraProfileBack() {
        return cameraProfileBack;
    }

    public void setCameraProfileBack(CamcorderProfile cameraProfileBack) {
        this.cameraProfileBack = cameraProfileBack;
    }
}
