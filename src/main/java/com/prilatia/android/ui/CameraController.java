package com.prilatia.android.ui;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;

/**
 * What the picture-size and video-quality menus need from the camera. The hosting activity
 * implements it.
 */
public interface CameraController {

    /** Up to three 4:3 picture sizes of the back camera. */
    List<Camera.Size> getBackPicSizes4on3Only3();

    /** Up to three 4:3 picture sizes of the front camera. */
    List<Camera.Size> getFrontPicSizes4on3Only3();

    /** selectionIndex is the position of the chosen size in getBackPicSizes4on3Only3. */
    void setBackCameraPictureSize(int newPicWidth, int newPicHeight, int selectionIndex);

    /** selectionIndex is the position of the chosen size in getFrontPicSizes4on3Only3. */
    void setFrontCameraPictureSize(int newPicWidth, int newPicHeight, int selectionIndex);

    /** Up to three video profiles of the back camera. */
    List<CamcorderProfile> getCameraProfiles3OnlyBack();

    /** Up to three video profiles of the front camera. */
    List<CamcorderProfile> getCameraProfiles3OnlyFront();

    void setBackCameraVideoProfile(CamcorderProfile newProfile);

    void setFrontCameraVideoProfile(CamcorderProfile newProfile);
}
