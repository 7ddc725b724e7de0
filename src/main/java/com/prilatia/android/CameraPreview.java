/*
 * Runs a single Android camera preview through the PhiCamera wrapper, drawing frames via a
 * RenderThread texture and switching between photo and video modes. The constructor first probes
 * and caches up to three 4:3 picture sizes per facing and the video profiles, then opens the
 * camera; the SurfaceHolder callbacks then configure parameters and start the preview. A photo
 * moves mCurrentPhase from normal to taking-photo, may autofocus, and hands the JPEG bytes to
 * SavePictureAsync, whose onPictureSaved callback scans the file and notifies listeners. A video
 * unlocks the camera to a MediaRecorder until stopTakingVideo or onVideoError locks it back.
 * Flash, size and quality choices persist through SharedPreferencesConfig and are reapplied
 * whenever configureCameraParameters runs, while a static instance is shared through getInstance
 * until destroyInstance clears it.
 */
package com.prilatia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.prilatia.android.config.GeneralConfig;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.glView.RenderHandler;
import com.prilatia.android.glView.RenderThread;
import com.prilatia.android.utils.CADMLog;
import com.prilatia.android.utils.InnerTracker;
import com.prilatia.android.utils.RateUsDialog;
import com.prilatia.android.utils.SavePictureAsync;
import com.prilatia.android.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.obmelio.jalbetia.PhiCamera;
import com.obmelio.jalbetia.UnsupportedDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SurfaceView's holder callbacks drive the camera lifecycle. The same object is also the
 * preview, picture, autofocus, save and suggestion callback target, so all of these events act on
 * one set of fields.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements Camera.PreviewCallback, Camera.PictureCallback, Camera.AutoFocusCallback, Serializable, SavePictureAsync.OnPictureSaved, SurfaceHolder.Callback, PhiCamera.SuggestionEventListener {

    /**
     * Values of mCurrentPhase. Only PHASE_NORMAL lets a photo or a recording start; in the other
     * two phases, orientation changes are deferred and switchCamera refuses to act.
     */
    private static final int PHASE_NORMAL = 0;
    private static final int PHASE_TAKING_PHOTO = 2;
    private static final int PHASE_TAKING_VIDEO = 4;


    /**
     * Receives the scanned content Uri of new media; retUri is null when saving a picture failed,
     * and isVideo separates recordings from stills.
     */
    public interface OnNewMediaData {
        void newMediaAvailable(Uri retUri, boolean isVideo);
    }

    /**
     * Called after each completed preview start in doSurfaceChanged, switchToCamera,
     * startCameraPreview and stopTakingVideo.
     */
    public interface PreviewReadyCallback {
        public void onPreviewReady();
    }

    /**
     * onVideoStartRecording fires as soon as startTakingVideo enters the video phase, before the
     * recorder is even prepared. onVideoStopRecording fires after a normal stop or from
     * onVideoError.
     */
    public interface VideoStateCallback {
        public void onVideoStartRecording();

        public void onVideoStopRecording();
    }

    /**
     * onCameraUnavailable is sent when callTakePicture hands the camera to a capture.
     * onCameraAvailable is sent when startCameraPreview or switchToVideo restarts the preview
     * afterwards.
     */
    public interface CameraAvailabilityListener {
        public void onCameraAvailable();
        public void onCameraUnavailable();
    }

    private static final String FLASH_MODE_TORCH = "torch";
    private static final String ANTI_BANDING_50HZ = "50hz";
    /**
     * Milliseconds takePicture waits for autofocus before shooting anyway; the timer's interval
     * equals its length, so it fires onFinish once and never ticks in between.
     */
    private static final long AUTOFOCUS_WAIT_TIME = 3000;
    private static final String CAMERA51_TAG = "Camera51";
    /**
     * Back-camera 4:3 sizes at or below this many megapixels are ignored: 1280x960 gives 1.2288 MP
     * and is dropped, while 1600x1200 gives 1.92 MP and is kept.
     */
    private static final float MINIMUM_BACK_RES_MP = 1.5f;
    private static final int MILLION_DIVIDER_FOR_MP = 1000000;
    /**
     * Passed to the PhiCamera parameters' setShowLog in openCamera.
     */
    private static final boolean SHOW_JALBETIA_LOGS = false;

    public static final String LOG_TAG = CameraPreview.class.getSimpleName();

    /**
     * Shared object handed out by getInstance; destroyInstance clears it so that the next call
     * builds a new one.
     */
    private static CameraPreview instance = null;
    /**
     * Formats the timestamp in video file names; the format has one-second resolution.
     */
    public static final SimpleDateFormat sFileNamesDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Stays "unknown" when the package lookup in the constructor fails; it is prefixed to each
     * take-picture analytics event.
     */
    private String versionName = "unknown";

    /**
     * Null whenever the camera is released, so most methods check it before use.
     */
    public PhiCamera mPhiCamera;

    /**
     * if any uri is pending (picture still has not been saved yet) then this will be greater than zero
     */
    private AtomicInteger numOfImagesInQueue = new AtomicInteger(0);
    /**
     * Set when a photo capture is triggered and cleared when the picture arrives or the capture
     * call throws. onAutoFocus acts only while it is set.
     */
    private boolean isTakePictureClicked;
    /**
     * Fallback that shoots after AUTOFOCUS_WAIT_TIME if autofocus never reports; onAutoFocus
     * cancels it when it shoots first.
     */
    private CountDownTimer mAutofocusTimer;
    /**
     * Reset to 0 by each takePicture; onAutoFocus retries failed focus while this count is at most
     * 3.
     */
    private int mAutofocusAttempt;

    /**
     * Retry counts for safeGetParameters and safeStartPreview; both are set back to 0 at the end
     * of every call.
     */
    private int safeParametersCounter = 0;
    private int safeStartPreviewCounter = 0;
    /**
     * When true, the shutter callback in callTakePicture also plays the activity's shutter sound.
     */
    private boolean useCustomShutterSound = false;

    /**
     * Up to three largest supported video profiles per facing, built once by
     * initSupportedVideoQualities.
     */
    private List<CamcorderProfile> cameraProfiles3OnlyBack;
    private List<CamcorderProfile> cameraProfiles3OnlyFront;
    private CameraAvailabilityListener cameraAvailabilityListener;

    /**
     * Exposed through getSnapshotShutterCallback for captures started outside this class. Like
     * callTakePicture's own callback, it shows the shutter animation and counts one more image
     * awaiting its scan.
     */
    private Camera.ShutterCallback snapshotShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            mActivity.showShutterAnimation();
            numOfImagesInQueue.incrementAndGet();
        }
    };

    /**
     * Routes such captures to onSnapshotTaken, which saves the picture without changing the phase
     * or restarting the preview.
     */
    private Camera.PictureCallback snapshotPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            onSnapshotTaken(data, camera);
        }
    };

    /**
     * Must be set before surfaceCreated, which takes its handler, and before doSurfaceChanged,
     * which takes its camera texture.
     */
    public void setRenderThread(RenderThread mRenderThread) {
        this.mRenderThread = mRenderThread;
    }

    /**
     * Read in surfaceChanged to place the circle view, so it must be set before the surface first
     * changes.
     */
    public void setShutterBtn(FrameLayout shutterBtn) {
        this.shutterBtn = shutterBtn;
    }

    public void setCameraAvailabilityListener(CameraAvailabilityListener cameraAvailabilityListener) {
        this.cameraAvailabilityListener = cameraAvailabilityListener;
    }

    /**
     * Keeps the latest suggestion coordinates, which the next takePicture reports; boxSize is not
     * stored.
     */
    @Override
    public void onSuggestionChanged(double x, double y, double boxSize) {
        this.x = x;
        this.y = y;
    }




    /**
     * Told the resulting flash mode whenever configureCameraParameters, a toggle or a restore sets
     * it.
     */
    public interface CameraParamsUpdatesListener {
        void onNewFlashMode(String newFlashMode);
    }

    public boolean isTakingVideo() {
        return (mCurrentPhase == PHASE_TAKING_VIDEO);
    }

    public Camera.ShutterCallback getSnapshotShutterCallback() {
        return snapshotShutterCallback;
    }

    public Camera.PictureCallback getSnapshotPictureCallback() {
        return snapshotPictureCallback;
    }

    /**
     * For captures counted outside the shutter callbacks; onPictureSaved's scan callback
     * decrements the count again.
     */
    public void incrementImageCounter() {
        numOfImagesInQueue.incrementAndGet();
    }

    /**
     * Stops at zero, unlike the scan callback in onPictureSaved, which decrements without a check.
     */
    public void decrementImageCounter() {
        if (numOfImagesInQueue.get() > 0) {
            numOfImagesInQueue.decrementAndGet();
        }
    }

    /**
     * Turns sensor orientation into a JPEG/video rotation and applies it, or defers it while a
     * capture is in progress.
     */
    private class OnOrientationChange extends OrientationEventListener {
        public OnOrientationChange(Context context) {
            super(context);
            // The listener starts disabled, so events arrive only after
            // enableOrientationChangeListener calls enable().
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN, reported for example when the device lies flat, is skipped so
            // that the last rotation stays in force.
            if ((mPhiCamera != null) && orientation != ORIENTATION_UNKNOWN) {
                // For example, a back camera mounted at 90 degrees with the device at 100 degrees:
                // 100 rounds to 90, giving (90 + 90) % 360 = 180.
                final int newOutputOrientation = getCameraPictureRotation(orientation);
                if (newOutputOrientation != mOutputOrientation) {
                    mOutputOrientation = newOutputOrientation;
                    // Changing the rotation during a shot or a recording is postponed.
                    // stopTakingVideo applies a pending change after recording, and onPictureTaken
                    // reapplies the rotation after a photo.
                    boolean doInstantUpdate = (
                            (mCurrentPhase != PHASE_TAKING_VIDEO) && (mCurrentPhase != PHASE_TAKING_PHOTO)
                    );
                    if (doInstantUpdate) {
                        updateCameraRotation();
                    } else {
                        mIsPendingOrientationChange = true;
                    }
                    // Keeping this in step stops setCameraPictureOrientation from setting the same
                    // rotation again.
                    mLastPictureOrientation = mOutputOrientation;
                }
            }
        }
    }

    /**
     * Height over width of the selected profile; for example, 1920x1080 gives 0.5625.
     */
    public double getVideoAspectRatio() {
        CamcorderProfile cameraProfile = getSelectedVideoProfile();
        return (double) cameraProfile.videoFrameHeight / cameraProfile.videoFrameWidth;
    }


    public void setNewMediaDataListener(OnNewMediaData listener) {
        mOnNewMediaDataListener = listener;
    }

    /**
     * The activity and cameraId are used only when no instance exists; later calls return the
     * existing instance and ignore both arguments.
     */
    public static CameraPreview getInstance(final MainActivity activity, final int cameraId) {
        if (instance == null) {
            instance = new CameraPreview(activity, cameraId);
        }
        return instance;
    }

    /**
     * Stored as well as applied, so that openCamera installs it on each newly opened camera.
     */
    public void updatePreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
        if (mPhiCamera != null) {
            mPhiCamera.setPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * Returns the largest 3:4 preview size picked in openCamera, even while video mode previews at
     * another size.
     */
    public Camera.Size getPreviewSize() {
        return mostSuitable3by4PreviewSize;
    }

    public void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public void removeCameraParamsUpdatesListener(CameraParamsUpdatesListener listener) {
        if (listener != null) {
            mCameraParamsUpdatesListeners.remove(listener);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addCameraParamsUpdatesListener(CameraParamsUpdatesListener listener) {
        mCameraParamsUpdatesListeners.add(listener);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {

        // The camera is null here after surfaceDestroyed released it, so a recreated surface
        // reopens it.
        if (mPhiCamera == null) {
            openCamera();
        }
        // mIsVideo already matches the mode, so switchToVideo only closes notifications and stops
        // a running recording, and switchToCamera returns at once.
        if (mIsVideo) {
            switchToVideo(false);
        } else {
            switchToCamera(false);
        }

        // The handler is taken here, so the render thread must already be running; surfaceChanged
        // and surfaceDestroyed use this field.
        mRenderHandler = mRenderThread.getHandler();

        mRenderHandler.sendSurfaceAvailable(surfaceHolder,false);
        mActivity.updateLayoutsSize(mIsVideo);


    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        // Zero-sized updates are not passed to the renderer.
        if(width > 0 && height > 0) {
        mRenderHandler.sendSurfaceChanged(format, width, height);}
        // The circle is centred horizontally on the surface at the shutter button's vertical
        // middle, with a size of 38% of the button width; a 200 px button gives 76.
        int size = shutterBtn.getWidth();
        int x =  width/2;
        int y = (shutterBtn.getBottom() + shutterBtn.getTop()) / 2;
        if(width > 0 && height > 0) {
        mRenderHandler.sendSetCircleView((int) (size * 0.38), (int) (size * 0.38) ,x,y );}
        // Always restarts the preview with the new surface, even on a zero-sized change.
        doSurfaceChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The orientation listener is stopped and the camera released before the render surface is
        // dropped.
        disableOrientationChangeListener();
        stopCamera();
        CADMLog.w(LOG_TAG, "surfaceDestroyed");
        mRenderHandler.sendSurfaceDestroyed();
    }


    /**
     * Opens mCameraId and prepares its parameters: size lists, frame rate, continuous focus, JPEG
     * quality 100, zoom ratios and the 3:4 preview size. It then applies them and hooks up the
     * suggestion and preview callbacks. It returns the parameters it applied; doSurfaceChanged
     * does the preview-size and orientation setup.
     */
    public Camera.Parameters openCamera() {

        try {
            CADMLog.e(LOG_TAG, mCameraId + " " + mPhiCamera);
            mPhiCamera = PhiCamera.open(mCameraId);
        } catch (RuntimeException e) {
            mActivity.showNoCameraAccessMessageAndExit();
        } catch (UnsupportedDeviceException e) {
            showUnsupportedMessageAndExit();
        }

        if(mPhiCamera == null){
            mActivity.showNoCameraAccessMessageAndExit();

        }
        // The parameters to edit are obtained through the activity's setJalbetiaOverlay call on
        // the new camera.
        Camera.Parameters cameraParameters = mActivity.setJalbetiaOverlay(mPhiCamera);
        getSupportedPreviewAndPictureSizes(cameraParameters);
        setFrameRate(cameraParameters);
        startContinuousFocus(cameraParameters, false);
        cameraParameters.setJpegQuality(100);
        if(Utils.isNexus4()){
        // Zoom ratios are reported as integer percentages, so 100 and 150 become 1.0 and 1.5 for
        // the activity; this is done only where Utils.isNexus4() holds.
        List<Integer> ratiosI = cameraParameters.getZoomRatios();
        float[]  ratiosF = new float[ratiosI.size()];
        for (int i = 0; i < ratiosF.length;i++){
            ratiosF[i] = (float)ratiosI.get(i)/100.0f;
        }
        mActivity.setZoomRatios(ratiosF);}
        // Each newly opened camera starts the renderer back at 1x zoom.
        if(mRenderHandler != null){mRenderHandler.sendUpdateZoom(1.0f);}

        // Chosen before the parameters are applied, because configureCameraParameters and
        // switchToCamera read this field.
        mostSuitable3by4PreviewSize = getMostSuitableSupported3by4PreviewSize(cameraParameters);
        mPhiCamera.setParameters(cameraParameters);
        mPhiCamera.getPhiParameters().setShowLog(SHOW_JALBETIA_LOGS);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, cameraInfo);
        // Suggestion events from the camera arrive at onSuggestionChanged.
        mPhiCamera.addSuggestionEventListener(this);
        if (mPreviewCallback != null) {
            mPhiCamera.setPreviewCallback(mPreviewCallback);
        }
        return cameraParameters;
    }

    private void showUnsupportedMessageAndExit() {
        CADMLog.i(CAMERA51_TAG, "unsupported device (abi). exiting!");
        // The dialog cannot be cancelled; its only button records a crash through RateUsDialog and
        // finishes the activity.
        AlertDialog ad = new AlertDialog.Builder(mActivity).create();
        ad.setTitle(mActivity.getString(R.string.unsupported_message_title));
        ad.setCancelable(false);
        ad.setMessage(mActivity.getString(R.string.unsupported_message));
        ad.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RateUsDialog.appCrashed(mActivity);
                mActivity.finish();
            }
        });
        ad.show();
        try {
            // Looper.loop() keeps this thread dispatching messages, so the dialog can be answered
            // while the caller does not resume; a RuntimeException that ends the loop is ignored.
            Looper.loop();
        }catch (RuntimeException e){}

    }

    /**
     * Unlike showUnsupportedMessageAndExit it does not block: it sends an analytics event labelled
     * with the device model and details, shows the dialog and returns, and its callers then
     * return.
     */
    private void showUnsupportedAspectRatioMessageAndExit(String details) {
        CADMLog.i(CAMERA51_TAG, "could not find any 3:4 preview sizes. exiting!");
        AlertDialog ad = new AlertDialog.Builder(mActivity).create();
        ad.setTitle(mActivity.getString(R.string.unsupported_message_title));
        ad.setCancelable(false);
        ad.setMessage(mActivity.getString(R.string.unsupported_aspect_ratio_message));
        ad.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RateUsDialog.appCrashed(mActivity);
                mActivity.finish();
            }
        });
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory("crash")
                .setAction("unsupported_aspect_ratio")
                .setLabel(Build.MODEL + " " + details)
                .build());
        ad.show();

    }

    /**
     * Does nothing without a camera. A running recording is stopped first so that the recorder
     * lets go of the camera before stopPreview and release.
     */
    public void stopCamera() {
        if (mPhiCamera != null) {
            if (mShutterSoundPlayer != null) {
                mShutterSoundPlayer.release();
                mShutterSoundPlayer = null;
            }
            // Cleared so that startCameraPreview and takePicture treat the preview as down.
            mIsPreviewStarted = false;
            if(mCurrentPhase  == PHASE_TAKING_VIDEO){
                stopTakingVideo();
            }
            mPhiCamera.stopPreview();
            mPhiCamera.release();
            mPhiCamera = null;
            CADMLog.w(LOG_TAG, "Camera stopped");
        }

    }

    /**
     * All back 4:3 sizes above MINIMUM_BACK_RES_MP, sorted from largest to smallest; it is filled
     * only by getSupportedPictureSizesBackCamera.
     */
    private List<android.hardware.Camera.Size> backPicSizes4on3;

    /**
     * Largest supported preview size with a 3:4 height-to-width ratio, or the first listed size if
     * there is none.
     */
    protected Camera.Size mostSuitable3by4PreviewSize;

    /**
     * Falls back to camera 0 when the requested id does not exist; on a device with one camera, id
     * 1 becomes 0.
     */
    private void initializeCameraId(final int cameraId) {
        if (Camera.getNumberOfCameras() > cameraId) {
            mCameraId = cameraId;
        } else {
            mCameraId = 0;
        }
    }

    /**
     * Stops the preview, makes sure a picture size is saved for each facing, and picks the one for
     * the current camera. It then configures parameters, attaches the render texture, sets
     * mirroring and starts the preview. On IOException the camera is released and no ready
     * callback is sent.
     */
    public void doSurfaceChanged() {
        mIsPreviewStarted = false;

        mPhiCamera.stopPreview();
        mActivity.toggleGeekMode(false);
        Camera.Parameters cameraParams = safeGetParameters(mPhiCamera);


        CameraProperties cameraProperties = spConfig.getCameraProperties();

        // first run
        if (cameraProperties.getPictureSizeBackCameraWidth() == 0
                || cameraProperties.getPictureSizeBackCameraHeight() == 0) {
            // With no stored size, the largest cached 4:3 size (index 0) becomes the default. An
            // empty list shows the unsupported-aspect dialog and stops here, before anything is
            // saved or started.
            if (backPicSizes4on3Only3.isEmpty()) {
                showUnsupportedAspectRatioMessageAndExit(Build.MODEL);
                return;
            }
            cameraProperties.setPictureSizeBackCameraHeight(backPicSizes4on3Only3.get(0).height);
            cameraProperties.setPictureSizeBackCameraWidth(backPicSizes4on3Only3.get(0).width);
            cameraProperties.setPictureSizeBackCameraPosition(0);
        }
        if(cameraProperties.getPictureSizeFrontCameraWidth() == 0 ||
                cameraProperties.getPictureSizeFrontCameraHeight() == 0){
            if (frontPicSizes4on3Only3.isEmpty()) {
                showUnsupportedAspectRatioMessageAndExit(Build.MODEL);
                return;
            }
            cameraProperties.setPictureSizeFrontCameraHeight(frontPicSizes4on3Only3.get(0).height);
            cameraProperties.setPictureSizeFrontCameraWidth(frontPicSizes4on3Only3.get(0).width);
            cameraProperties.setPictureSizeFrontCameraPosition(0);
        }
        spConfig.setCameraProperties(cameraProperties);


        // Id 0 is treated as the back camera and any other id as the front camera.
        if (mCameraId == 0) {
            mPictureSizeWidth = cameraProperties.getPictureSizeBackCameraWidth();
            mPictureSizeHeight = cameraProperties.getPictureSizeBackCameraHeight();
        } else {
            mPictureSizeWidth = cameraProperties.getPictureSizeFrontCameraWidth();
            mPictureSizeHeight = cameraProperties.getPictureSizeFrontCameraHeight();
        }

        // Must follow the picture-size assignment above, since configureCameraParameters applies
        // mPictureSizeWidth and mPictureSizeHeight.
        configureCameraParameters(cameraParams);
        try {
            // The texture has to be attached before safeStartPreview, since frames go to the
            // render thread through it.
            mPhiCamera.setPreviewTexture(mRenderThread.getCameraTexture());
            mRenderThread.setCameraPreviewSize(cameraParams.getPreviewSize().width, cameraParams.getPreviewSize().height);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            // Front-camera frames are mirrored by the renderer except where Utils.isNexus6()
            // holds.
            mRenderThread.setFlip( (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && !Utils.isNexus6());
            safeStartPreview(mPhiCamera, mIsVideo);
            resetFlashInGalaxy();
            mIsPreviewStarted = true;
        } catch (IOException e) {
            CADMLog.w(LOG_TAG, "surfaceCreated error = " + e.getMessage());
            mPhiCamera.release();
            mPhiCamera = null;
            return;
        }


        if (mPreviewReadyCallback != null) {
            mPreviewReadyCallback.onPreviewReady();
        }
    }

    /**
     * init lists on startup
     */
    private void initSupportedVideoQualities() {
        cameraProfiles3OnlyBack = getSupportedVideoQualities(Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraProfiles3OnlyFront = getSupportedVideoQualities(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }




    /**
     * Gathers the available profiles among six quality levels and drops 2:3 ones through
     * addVideoProfileToList. It sorts them by pixel area, largest first, and keeps the first
     * three. For example, with 1080P, 720P, CIF and QVGA present, it keeps 1080P, 720P and CIF
     * (352x288 = 101,376 pixels against QVGA's 76,800).
     */
    private List<CamcorderProfile> getSupportedVideoQualities(int cameraFacing) {
        List<CamcorderProfile> cameraProfiles = new ArrayList<>();
        List<CamcorderProfile> cameraProfiles3Only = new ArrayList<>();
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_1080P)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_1080P));
        }
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_480P)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_480P));
        }
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_720P)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_720P));
        }
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_CIF)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_CIF));
        }
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_QCIF)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_QCIF));
        }
        if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_QVGA)) {
            addVideoProfileToList(cameraProfiles, CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_QVGA));
        }
        //sort
        Collections.sort(cameraProfiles, new Comparator<CamcorderProfile>() {
            @Override
            public int compare(CamcorderProfile lhs, CamcorderProfile rhs) {
                // Descending by area; with frame sizes like 1920x1080 (2,073,600 pixels) the int
                // subtraction stays far inside range.
                return (rhs.videoFrameHeight * rhs.videoFrameWidth) - (lhs.videoFrameHeight * lhs.videoFrameWidth);
            }
        });
        for (CamcorderProfile profile : cameraProfiles) {
            if (cameraProfiles3Only.size() >= 3) {
                break;
            }
            cameraProfiles3Only.add(profile);
        }

        // A default is stored only when the user has no saved choice yet, and it is always the
        // largest kept profile.
        if (getSelectedVideoProfile(cameraFacing) == null) {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                spConfig.setLastSelectedBackVideoQuality(cameraProfiles3Only.get(0));
            } else if ( cameraProfiles3Only.size() >= 1) {
                spConfig.setLastSelectedFrontVideoQuality(cameraProfiles3Only.get(0));
            } else {
                CADMLog.w(LOG_TAG, "HD Video Quality not found");
            }
        }
        return cameraProfiles3Only;
    }

    /**
     * Compares height/width as floats computed the same way on both sides. A 720x480 profile gives
     * exactly (float)2/3 and is kept only where Utils.isNexus4() holds; every other ratio is kept.
     */
    private void addVideoProfileToList(List<CamcorderProfile> cameraProfiles, CamcorderProfile profile) {
        float curRatio = (float) profile.videoFrameHeight / profile.videoFrameWidth;
        if (curRatio == ((float)2 / 3) ) {
            if (Utils.isNexus4()) {
                cameraProfiles.add(profile);
            }
        } else {
            cameraProfiles.add(profile);
        }
    }

    /**
     * Returns the saved profile for that facing, or null if none has been stored.
     */
    private CamcorderProfile getSelectedVideoProfile(int cameraFacing) {
        CamcorderProfile ret;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            ret = spConfig.getLastSelectedBackVideoQuality();
        } else {
            ret = spConfig.getLastSelectedFrontVideoQuality();
        }
        return ret;
    }

    /**
     * Rebuilds the parameters from stored settings. Video mode uses the profile-matched preview
     * size, photo mode the 3:4 size, and both set the picture size, flash, scene mode and
     * orientations. The parameters are then applied and the orientation listener enabled. Callers
     * must have an open camera and set mPictureSizeWidth and mPictureSizeHeight first.
     */
    private void configureCameraParameters(Camera.Parameters cameraParams) {
        CameraProperties cameraProperties = spConfig.getCameraProperties();
        String sceneMode = cameraProperties.getSceneMode();
        if (mIsVideo) {
            CamcorderProfile cameraProfile = getSelectedVideoProfile();
            Camera.Size mostSuitableSupportedPreviewSize = getMostSuitableSupportedPreviewSize(cameraProfile, cameraParams);
            cameraParams.setPreviewSize(mostSuitableSupportedPreviewSize.width, mostSuitableSupportedPreviewSize.height);
            // In video mode the renderer is given the profile's frame size, not the preview size
            // just chosen.
            mRenderThread.setCameraPreviewSize(cameraProfile.videoFrameWidth, cameraProfile.videoFrameHeight);
            CADMLog.d(LOG_TAG," video preview w:"+mostSuitableSupportedPreviewSize.width +"   h:"+ mostSuitableSupportedPreviewSize.height);

        } else {
            cameraParams.setPreviewSize(mostSuitable3by4PreviewSize.width, mostSuitable3by4PreviewSize.height);
            mRenderThread.setCameraPreviewSize(mostSuitable3by4PreviewSize.width, mostSuitable3by4PreviewSize.height);

        }
        if (Utils.isGalaxyS5()) {
           if(cameraParams.getSupportedAntibanding()!= null && cameraParams.getSupportedAntibanding().contains(ANTI_BANDING_50HZ)){
            cameraParams.setAntibanding(ANTI_BANDING_50HZ);}
        }
        // Where Utils.isNexus4() holds, the recording hint is left unchanged; otherwise it is true
        // in video mode or where Utils.isNexus5() holds.
        if (!Utils.isNexus4()){
        cameraParams.setRecordingHint(mIsVideo || Utils.isNexus5());}

        cameraParams.setPictureSize(mPictureSizeWidth, mPictureSizeHeight);
        // Flash is touched only when the camera lists more than one flash mode; video mode applies
        // the stored video flash directly, photo mode goes through restoreFlashMode.
        if (cameraParams.getSupportedFlashModes() != null && cameraParams.getSupportedFlashModes().size() > 1) {
            if (mIsVideo) {
                cameraParams.setFlashMode(cameraProperties.getFlashModeVideo(mCameraId));
                for (CameraParamsUpdatesListener listener : mCameraParamsUpdatesListeners) {
                    listener.onNewFlashMode(cameraProperties.getFlashModeVideo(mCameraId));
                }
            } else {
                restoreFlashMode(cameraParams);
            }
        }

        if (cameraParams.getSupportedSceneModes() != null && cameraParams.getSupportedSceneModes().size() > 1) {
            // Video always records in auto scene mode; photo mode gets the stored scene mode.
            cameraParams.setSceneMode(mIsVideo ? Camera.Parameters.SCENE_MODE_AUTO : sceneMode);
        }

        CADMLog.d(LOG_TAG,"Preview Actual Size - w: " + mostSuitable3by4PreviewSize.width + ", h: " + mostSuitable3by4PreviewSize.height);
        CADMLog.d(LOG_TAG,"Picture Actual Size - w: " + mPictureSizeWidth + ", h: " + mPictureSizeHeight);


        // Must come before setCameraPictureOrientation, which derives the front camera's rotation
        // from mDisplayOrientation.
        setCameraDisplayOrientation(mCameraId, mPhiCamera);
        setCameraPictureOrientation(cameraParams);
        mPhiCamera.setParameters(cameraParams);
        enableOrientationChangeListener();
    }

    /**
     * An exact width and height match with the profile wins at once. Otherwise the largest size
     * with the same ratio is kept, or the first listed size if none matches. For 1280x720 with
     * [640x480, 960x540, 1920x1080], 1920x1080 is chosen as the largest at 0.5625.
     */
    private Camera.Size getMostSuitableSupportedPreviewSize(CamcorderProfile cameraProfile, Camera.Parameters cameraParams) {
        List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
        Camera.Size mostSuitable = sizes.get(0);
        float desiredRatio = (float) cameraProfile.videoFrameHeight / cameraProfile.videoFrameWidth;
        for (Camera.Size s : sizes) {
            if (s.width == cameraProfile.videoFrameWidth && s.height == cameraProfile.videoFrameHeight) {
                mostSuitable = s;
                break;
            } else if ((float)s.height / s.width == desiredRatio) {
                if ((float)mostSuitable.height / mostSuitable.width == desiredRatio) {
                    if (mostSuitable.width * mostSuitable.height < s.width * s.height) {
                        mostSuitable = s;
                    }
                } else {
                    mostSuitable = s;
                }
            }
        }

        return mostSuitable;
    }



    /**
     * For example, with [1920x1080, 640x480, 1280x960], the first 3:4 size replaces the
     * non-matching start and then 1280x960 beats 640x480 by area.
     */
    private Camera.Size getMostSuitableSupported3by4PreviewSize( Camera.Parameters cameraParams) {
        List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
        Camera.Size mostSuitable = sizes.get(0);
        float desiredRatio = 3f / 4;
        for (Camera.Size s : sizes) {
             if ((float)s.height / s.width == desiredRatio) {
                if ((float)mostSuitable.height / mostSuitable.width == desiredRatio) {
                    if (mostSuitable.width * mostSuitable.height < s.width * s.height) {
                        mostSuitable = s;
                    }
                } else {
                    mostSuitable = s;
                }
            }
        }
        return mostSuitable;
    }


    /**
     * Builds a new listener when disableOrientationChangeListener has dropped the old one.
     */
    public void enableOrientationChangeListener() {
        if (mOnOrientationChange == null) {
            mOnOrientationChange = new OnOrientationChange(getContext());
        }
        mOnOrientationChange.enable();
    }

    public void disableOrientationChangeListener() {
        if (mOnOrientationChange != null) {
            mOnOrientationChange.disable();
            mOnOrientationChange = null;
        }
    }

    public boolean isInVideoMode() {
        return this.mIsVideo;
    }




    /**
     * Cycles the stored photo flash auto to off, off to on and on to auto; an unknown mode falls
     * back to off, and no flash unit forces off. The new mode is saved together with the hardware
     * camera id, applied and sent to listeners, all under mLock.
     */
    public void toggleFlashMode() {
        CADMLog.d(LOG_TAG, "Toggle flash mode for picture mode");
        synchronized (mLock) {
            if (mPhiCamera != null) {

                CameraProperties cameraProperties = spConfig.getCameraProperties();

                Camera.Parameters parameters = safeGetParameters(mPhiCamera);
                String mode = cameraProperties.getFlashMode(mCameraId);
                if(hasFlash(parameters)) {
                    // An empty stored mode is passed to setFlashMode unchanged.
                    if (mode.isEmpty()) {
                        // an empty mode is kept as it is
                    } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
                        mode = Camera.Parameters.FLASH_MODE_OFF;
                    } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                        mode = Camera.Parameters.FLASH_MODE_ON;
                    } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
                        mode = Camera.Parameters.FLASH_MODE_AUTO;
                    } else {
                        mode = Camera.Parameters.FLASH_MODE_OFF; // fallback to "off"
                    }
                } else {
                    mode = Camera.Parameters.FLASH_MODE_OFF; // fallback to "off" if not supported.
                }

              cameraProperties.setFlashMode(mode, mCameraId);
              cameraProperties.setHardwareCameraId(mCameraId);
              spConfig.setCameraProperties(cameraProperties);
                parameters.setFlashMode(mode);
                mPhiCamera.setParameters(parameters);
                for (CameraParamsUpdatesListener listener : mCameraParamsUpdatesListeners) {
                    listener.onNewFlashMode(mode);
                }
            }
        }
    }

    /**
     * Does nothing in video mode. It only edits the given parameters, so the caller must apply
     * them; an empty or unrecognised stored mode leaves the parameters' flash mode as it was, and
     * listeners get whatever mode the parameters then hold.
     */
    public void restoreFlashMode(Camera.Parameters parameters) {
        CADMLog.d(LOG_TAG, "Restoring flash mode for picture");
        synchronized (mLock) {
            if (mPhiCamera != null) {
                if (!mIsVideo) {

                    CameraProperties cameraProperties = spConfig.getCameraProperties();

                    String mode = cameraProperties.getFlashMode(mCameraId);

                    if(hasFlash(parameters)) {
                        if (mode.isEmpty()) {

                        } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        }
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    for (CameraParamsUpdatesListener listener : mCameraParamsUpdatesListeners) {
                        listener.onNewFlashMode(parameters.getFlashMode());
                    }
                }
            }
        }
    }

    /**
     * Swaps torch and off. An empty or any other stored mode is saved back unchanged and not
     * written to the parameters; a camera without FLASH_MODE_ON is forced to off.
     */
    public void toggleFlashModeVideo() {
        CADMLog.d(LOG_TAG,"Toggle flash mode for video");
        synchronized (mLock) {
            if (mPhiCamera != null) {

                CameraProperties cameraProperties = spConfig.getCameraProperties();

                Camera.Parameters parameters = safeGetParameters(mPhiCamera);
                String mode =  cameraProperties.getFlashModeVideo(mCameraId);
                if(hasFlash(parameters)) {
                    if (mode.isEmpty()) {
                        // an empty mode is kept as it is
                    } else if (mode.equalsIgnoreCase(FLASH_MODE_TORCH)) {
                        mode = Camera.Parameters.FLASH_MODE_OFF;
                        parameters.setFlashMode(mode);
                    } else if (mode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                        mode = FLASH_MODE_TORCH;
                        parameters.setFlashMode(mode);
                    }
                } else {
                    mode = Camera.Parameters.FLASH_MODE_OFF; // fallback to "off" if not supported.
                    parameters.setFlashMode(mode);
                }
                   cameraProperties.setFlashModeVideo(mode,mCameraId);
                cameraProperties.setHardwareCameraId(mCameraId);
                spConfig.setCameraProperties(cameraProperties);
                mPhiCamera.setParameters(parameters);
                for (CameraParamsUpdatesListener listener : mCameraParamsUpdatesListeners) {
                    listener.onNewFlashMode(mode);
                }
            }
        }
    }


    /**
     * Re-applies the stored video flash mode to the given parameters
     * and notifies the listeners.
     */
    public void restoreFlashModeForVideo(Camera.Parameters parameters) {
        // Unlike restoreFlashMode, every stored mode other than torch, including an empty one,
        // becomes off here.
        CADMLog.d(LOG_TAG,"Restoring flash mode for video");
        synchronized (mLock) {
            if (mPhiCamera != null) {
                if (mIsVideo) {

                    CameraProperties cameraProperties = spConfig.getCameraProperties();

                    String mode = cameraProperties.getFlashModeVideo(mCameraId);

                    if(hasFlash(parameters)) {
                        if (mode.isEmpty()) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else if (mode.equalsIgnoreCase(FLASH_MODE_TORCH)) {
                            parameters.setFlashMode(FLASH_MODE_TORCH);
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    for (CameraParamsUpdatesListener listener : mCameraParamsUpdatesListeners) {
                        listener.onNewFlashMode(parameters.getFlashMode());
                    }
                }
            }
        }
    }




    /**
     * Only a listed FLASH_MODE_ON counts, so a camera that offers torch but not on is treated as
     * having no flash.
     */
    private static boolean hasFlash(Camera.Parameters params) {
        boolean hasFlash = false;
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes != null) {
            for (String mode : supportedFlashModes) {
                if (!mode.isEmpty() && Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
                    hasFlash = true;
                    break;
                }
            }
        }
        return hasFlash;
    }

    /**
     * Opens the front camera briefly through the mPhiCamera field, keeps the first three exact 4:3
     * sizes in the order reported, and sorts them largest first. It saves the largest, middle and
     * smallest with their megapixel values, then releases the camera.
     */
    private void getSupportedPictureSizesFrontCamera() {
        ArrayList<Integer> listForWidth = new ArrayList<Integer>();
        ArrayList<Integer> listForHeight = new ArrayList<Integer>();
        try {
            mPhiCamera = PhiCamera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);

        } catch (UnsupportedDeviceException e) {
            showUnsupportedMessageAndExit();
        } catch (RuntimeException e) {
            mActivity.showNoCameraAccessMessageAndExit();
        }
        if(mPhiCamera == null){
            mActivity.showNoCameraAccessMessageAndExit();

        }
        List<Camera.Size> picSizes = new ArrayList<Camera.Size>();
        if(mPhiCamera != null) {
            picSizes.addAll(mPhiCamera.getStaticParameters().getSupportedPictureSizes());
        }

        List<Camera.Size> supportedFrontPicSizes4on3 = new ArrayList<Camera.Size>();
        frontPicSizes4on3Only3 = new ArrayList<Camera.Size>();

        for (Camera.Size picSize : picSizes) {
            float ratio = (float) picSize.height / picSize.width;
            // Exact equality is used here, unlike the back camera's 1% tolerance: 640x480 gives
            // exactly 0.75. The limit of three applies in the order reported, not by size.
            if (ratio == 0.75 && supportedFrontPicSizes4on3.size() < 3) {
                listForWidth.add(picSize.width);
                listForHeight.add(picSize.height);
                supportedFrontPicSizes4on3.add(picSize);
            }
        }

        // if no front camera picture sizes supported, fail here
        if (supportedFrontPicSizes4on3.isEmpty()) {
            StringBuilder supportedPreviews = new StringBuilder("front camera supported prev sizes: ");
            for(Camera.Size pic: picSizes){
                supportedPreviews.append(pic.width).
                        append("x").
                        append(pic.height).
                        append("; ");
            }
            CADMLog.i(CAMERA51_TAG, supportedPreviews.toString());
            showUnsupportedAspectRatioMessageAndExit(supportedPreviews.toString());
        }


        Collections.sort(supportedFrontPicSizes4on3, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (rhs.width * rhs.height) - (lhs.width * lhs.height);
            }
        });


        // keep the largest, a middle and the smallest size with their megapixels
        if (listForWidth.size() != 0&& listForHeight.size() != 0) {
            if (frontCameraMPList == null) {
                frontCameraMPList = new ArrayList<Float>();
            } else {
                frontCameraMPList.clear();            }

            // All kept sizes are 4:3, so the maximum width times the maximum height is the largest
            // size's pixel count, as is the minimum pair for the smallest.
            frontCameraMPList.add(round(Collections.max(listForWidth) * Collections.max(listForHeight) / (float) MILLION_DIVIDER_FOR_MP));
            frontPicSizes4on3Only3.add(supportedFrontPicSizes4on3.get(0));

            if(listForWidth.size() >= 3) {
                // With three kept sizes the middle one is at index 3 / 2 = 1; with fewer, only the
                // largest and smallest are stored, so one size appears twice.
                Camera.Size middle = supportedFrontPicSizes4on3.get(supportedFrontPicSizes4on3.size() / 2);

                frontCameraMPList.add(round(middle.width * middle.height / (float)MILLION_DIVIDER_FOR_MP));

                frontPicSizes4on3Only3.add(middle);
            }

            frontCameraMPList.add(round(Collections.min(listForWidth) * Collections.min(listForHeight) / (float) MILLION_DIVIDER_FOR_MP));
            frontPicSizes4on3Only3.add(supportedFrontPicSizes4on3.get(supportedFrontPicSizes4on3.size() - 1));

            spConfig.saveFrontCameraMPList(frontCameraMPList);
            spConfig.saveFrontPicSizes4on3Only3(frontPicSizes4on3Only3);

        }

        if (mPhiCamera != null) {
            mPhiCamera.release();
        }
    }
    /**
     * Like the front probe, but it keeps every back size within 1% of 4:3 and above
     * MINIMUM_BACK_RES_MP in backPicSizes4on3. It then reduces them to largest, middle and
     * smallest, saved with megapixels.
     */
    private void getSupportedPictureSizesBackCamera() {
        ArrayList<Integer> listForWidth = new ArrayList<Integer>();
        ArrayList<Integer> listForHeight = new ArrayList<Integer>();

        try {
            mPhiCamera = PhiCamera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (UnsupportedDeviceException e) {
            showUnsupportedMessageAndExit();
        } catch (RuntimeException e) {
            mActivity.showNoCameraAccessMessageAndExit();
        }
        if(mPhiCamera == null){
            mActivity.showNoCameraAccessMessageAndExit();

        }
        List<Camera.Size> picSizes = new ArrayList<Camera.Size>();
        if(mPhiCamera != null) {
            picSizes.addAll(mPhiCamera.getStaticParameters().getSupportedPictureSizes());
        }
        if (backPicSizes4on3 == null) {
            backPicSizes4on3 = new ArrayList<Camera.Size>();
        }
        else{
            backPicSizes4on3.clear();
        }
        backPicSizes4on3Only3 = new ArrayList<>();
        backCameraMPList = new ArrayList<>();

        // loop over all picture-sizes and filter out the ones with aspect-ratio of 4:3
        for (Camera.Size picSize : picSizes) {
            float ratio = (float)picSize.height / picSize.width;

            // filter out tiny resolutions
            float mp = picSize.height * picSize.width / (float) MILLION_DIVIDER_FOR_MP;
            boolean mpFilter = mp > MINIMUM_BACK_RES_MP;
            //allows 1% of error
           if (Math.abs(ratio - 0.75) < 0.01 && mpFilter ) {
                    listForWidth.add(picSize.width);
                    listForHeight.add(picSize.height);
               backPicSizes4on3.add(picSize);
            }
        }

        // if no backCamera picture-sizes with 4:3 aspect ratio, fail here
        if (backPicSizes4on3.isEmpty()) {
            StringBuilder supportedPreviews = new StringBuilder("back camera supported prev sizes: ");
            for(Camera.Size pic: picSizes){
                supportedPreviews.append(pic.width).
                        append("x").
                        append(pic.height).
                        append("; ");
            }
            CADMLog.i(CAMERA51_TAG, supportedPreviews.toString());
            showUnsupportedAspectRatioMessageAndExit(supportedPreviews.toString());
        }

        Collections.sort(backPicSizes4on3, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return (rhs.width * rhs.height) - (lhs.width * lhs.height);
            }
        });



        // keep the largest, a middle and the smallest size with their megapixels
        if (listForWidth.size() != 0 && listForHeight.size() != 0) {
            if (backCameraMPList == null) {
                backCameraMPList = new ArrayList<Float>();
            }
            else{
                backCameraMPList.clear();
            }
            // For example, 4160x3120 gives 12,979,200 pixels, which is 12.9792 and rounds to 13.0.
            backCameraMPList.add(round(Collections.max(listForWidth) * Collections.max(listForHeight)/ (float)MILLION_DIVIDER_FOR_MP));
            backPicSizes4on3Only3.add(backPicSizes4on3.get(0));

            // With three or more sizes, a middle entry at index size / 2 is added; three sizes
            // give index 1 and six give index 3. With fewer sizes, only the largest and smallest
            // are kept, so a single size appears twice.
            if(listForWidth.size() >= 3) {
                Camera.Size middle = backPicSizes4on3.get(backPicSizes4on3.size() / 2);
                backCameraMPList.add(round(middle.width * middle.height / (float)MILLION_DIVIDER_FOR_MP));
                backPicSizes4on3Only3.add(middle);
            }
            backCameraMPList.add(round(Collections.min(listForWidth) * Collections.min(listForHeight) / (float)MILLION_DIVIDER_FOR_MP));
            backPicSizes4on3Only3.add(backPicSizes4on3.get(backPicSizes4on3.size() - 1));
            spConfig.saveBackCameraMPList(backCameraMPList);
            spConfig.saveBackPicSizes4on3Only3(backPicSizes4on3Only3);
        }
        if (mPhiCamera != null) {
            mPhiCamera.release();
        }
    }



    /**
     * Rounds to one decimal, half up, through BigDecimal; 1.9200 becomes 1.9 and 7.990272 becomes
     * 8.0.
     */
    private float round(float mFloat){
        BigDecimal bd = new BigDecimal(mFloat);
        bd = bd.setScale(1, RoundingMode.HALF_UP);
        return bd.floatValue();

    }

    /**
     * Always persists the choice, but applies it to the open camera only while the back camera (id
     * 0) is in photo mode.
     */
    public void setBackCameraPictureSize(int width, int height, int position) {
        CameraProperties cameraProperties = spConfig.getCameraProperties();
        cameraProperties.setPictureSizeBackCameraHeight(height);
        cameraProperties.setPictureSizeBackCameraWidth(width);
        cameraProperties.setPictureSizeBackCameraPosition(position);

        spConfig.setCameraProperties(cameraProperties);
        if (mCameraId == 0 && !mIsVideo) {
            mPictureSizeWidth = width;
            mPictureSizeHeight = height;
            if (mPhiCamera != null) {
                Camera.Parameters cameraParams = safeGetParameters(mPhiCamera);
                configureCameraParameters(cameraParams);
            }
        }
    }

    /**
     * Ignored entirely on devices with fewer than two cameras; it applies live only while camera
     * id 1 is in photo mode.
     */
    public void setFrontCameraPictureSize(int width, int height, int position) {
        if(Camera.getNumberOfCameras() >= 2) {
            CameraProperties cameraProperties = spConfig.getCameraProperties();
            cameraProperties.setPictureSizeFrontCameraHeight(height);
            cameraProperties.setPictureSizeFrontCameraWidth(width);
            cameraProperties.setPictureSizeFrontCameraPosition(position);

            spConfig.setCameraProperties(cameraProperties);
            if (mCameraId == 1 && !mIsVideo) {
                mPictureSizeWidth = width;
                mPictureSizeHeight = height;
                if (mPhiCamera != null) {
                    Camera.Parameters cameraParams = safeGetParameters(mPhiCamera);
                    configureCameraParameters(cameraParams);
                }
            }
        }
    }

    /**
     * The profile is saved at once; parameters are rebuilt only while the back camera is open in
     * video mode.
     */
    public void updateBackCameraVideoQuality(CamcorderProfile quality) {
        spConfig.setLastSelectedBackVideoQuality(quality);
        if (mCameraId == 0 && mIsVideo && (mPhiCamera != null)) {
            Camera.Parameters cameraParams = safeGetParameters(mPhiCamera);
            configureCameraParameters(cameraParams);
        }
    }

    public void updateFrontCameraVideoQuality(CamcorderProfile quality) {
        if(Camera.getNumberOfCameras() >= 2) {
            spConfig.setLastSelectedFrontVideoQuality(quality);
            if (mCameraId == 1 && mIsVideo && (mPhiCamera != null)) {
                Camera.Parameters cameraParams = safeGetParameters(mPhiCamera);
                configureCameraParameters(cameraParams);
            }
        }
    }

    /**
     * Three cases. If already in video mode, it only stops a running recording. During a photo, it
     * defers the switch to onPictureTaken. Otherwise it sets video mode, reconfigures and restarts
     * the preview, and reapplies the rotation.
     */
    public synchronized void switchToVideo(final boolean saveIsVideoPreference) {
        CADMLog.d(LOG_TAG,"switchToVideo()");
        mActivity.closeNotifications();
        if (mIsVideo) {
            if (mVideoRecorder != null) {
                if (mCurrentPhase == PHASE_TAKING_VIDEO) {
                    stopTakingVideo();
                }
            }
        } else if (mCurrentPhase == PHASE_TAKING_PHOTO) { // taking photo at the moment (switch after photo taken)
            CADMLog.d(LOG_TAG,"wait until photo taken");
            // onPictureTaken checks this flag and completes the switch with saveIsVideoPreference
            // set to true.
            mPendingSwitchToVideoMode = true;
        } else {
            mIsVideo = true;
            if (mPhiCamera != null) {
                mIsPreviewStarted = false;
                mPhiCamera.stopPreview();
                Camera.Parameters cameraParameters = safeGetParameters(mPhiCamera);
                configureCameraParameters(cameraParameters);
                safeStartPreview(mPhiCamera, mIsVideo);
                mIsPreviewStarted = true;
                updateCameraRotation();
                // After a photo this start stands in for startCameraPreview's, so it also reports
                // the camera available again.
                if (cameraAvailabilityListener != null) {
                    cameraAvailabilityListener.onCameraAvailable();
                }
            }
            // Only caller-requested switches are persisted; surfaceCreated passes false so that
            // reapplying the mode does not write the preference.
            if (saveIsVideoPreference) {
                spConfig.saveIsVideoPreferenceKey(mIsVideo);
            }
        }
    }

    /**
     * Acts only when in video mode. It cancels any deferred switch to video, fully reopens the
     * camera where Utils.isGalaxyS5() or Utils.isGalaxyS4() holds, and frees the recorder. It then
     * restores 3:4 photo parameters and restarts the preview.
     */
    public synchronized void switchToCamera(final boolean saveIsVideoPreference) {
        if (mIsVideo) {
            mPendingSwitchToVideoMode = false;
            mIsVideo = false;
            if (Utils.isGalaxyS5() || Utils.isGalaxyS4()) {
                stopCamera();
                openCamera();

            }
            if (mPhiCamera != null) {
                mIsPreviewStarted = false;
                mPhiCamera.stopPreview();
                if (mVideoRecorder != null) {
                    mVideoRecorder.reset();
                    mVideoRecorder.release();
                    mVideoRecorder = null;
                }

                Camera.Parameters cameraParameters = safeGetParameters(mPhiCamera);
                cameraParameters.setPreviewSize(mostSuitable3by4PreviewSize.width, mostSuitable3by4PreviewSize.height);
                // Where Utils.isNexus4() holds, the hint is left alone; elsewhere it is true only
                // where Utils.isNexus5() holds.
                if (!Utils.isNexus4()) cameraParameters.setRecordingHint(Utils.isNexus5());
                configureCameraParameters(cameraParameters);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                mRenderThread.setFlip(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !Utils.isNexus6());
                mRenderThread.setCameraPreviewSize(cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height);
                safeStartPreview(mPhiCamera, mIsVideo);
                mIsPreviewStarted = true;
                if (mPreviewReadyCallback != null) {
                    mPreviewReadyCallback.onPreviewReady();
                }
            }
            if (saveIsVideoPreference) {
                spConfig.saveIsVideoPreferenceKey(mIsVideo);
            }
            // Gives the shutter animation the overlay's size again, after startTakingVideo set it
            // to zero.
            mActivity.setShutterAnimationSize(mActivity.mDynamicOverlayView.getWidth(), mActivity.mDynamicOverlayView.getHeight());
        }
    }

    /**
     * In video mode each press alternates between starting and stopping a recording. In photo mode
     * a press during a capture is ignored; otherwise focus is also forced on where
     * Utils.isNexus4() holds and the stored flash mode is not off.
     */
    public void triggerShutter(boolean focus) {
        if (mIsVideo) {
            if (mCurrentPhase == PHASE_TAKING_VIDEO) {
                stopTakingVideo();
            } else {
                startTakingVideo();
            }
        } else {
            if (mCurrentPhase != PHASE_TAKING_PHOTO) {
                isTakePictureClicked = true;
                boolean focusBeforeTakePictureNexus4 = Utils.isNexus4()
                        && !spConfig.getCameraProperties().getFlashMode(mCameraId).equals(Camera.Parameters.FLASH_MODE_OFF)
                        && !isInVideoMode();
                takePicture(focus || focusBeforeTakePictureNexus4 );
            }
        }
    }

    /**
     * Targets DCIM/Camera/VID_<timestamp>.mp4 and creates the folder if needed. Two starts within
     * one second share a name, so the older file is deleted and recreated. It returns false when
     * there is no context or recreating fails, and needs mVideoRecorder to be set already.
     */
    private boolean setVideoOutputFile() {
        boolean succeeded = false;
        Context context = getContext();
        if (context != null) {
            File fileRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (!fileRoot.exists()) {
                fileRoot.mkdir();
            }
            Calendar cal = Calendar.getInstance();
            String dateTime = sFileNamesDateFormat.format(cal.getTime());
            File videoOutputFile = new File(fileRoot.getPath(), "VID_" + dateTime + ".mp4");

            if (videoOutputFile.exists()) {
                videoOutputFile.delete();
                try {
                    videoOutputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return succeeded;
                }
            }

            mVideoOutputFile = videoOutputFile;
            mVideoRecorder.setOutputFile(videoOutputFile.toString());

            succeeded = true;
        }
        return succeeded;
    }

    /**
     * Restarts the preview only when a camera is open, no photo is in progress and the preview is
     * not already running. It sets mirroring and renderer size, reapplies the rotation and reports
     * the preview ready and the camera available.
     */
    private void startCameraPreview() {
        if ((mPhiCamera != null) && !isTakingPhoto() && !mIsPreviewStarted) {
            Camera.Parameters parameters = safeGetParameters(mPhiCamera);
            String focus_mode = parameters.getFocusMode();
            // The recording hint is refreshed only when the focus mode is not continuous-video.
            if ((focus_mode != null) && (!focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
                if(!Utils.isNexus4()) parameters.setRecordingHint( mIsVideo || Utils.isNexus5());
                mPhiCamera.setParameters(parameters);
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            mRenderThread.setFlip(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !Utils.isNexus6());
            mRenderThread.setCameraPreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);


             safeStartPreview(mPhiCamera, mIsVideo);

            mIsPreviewStarted = true;
            updateCameraRotation();

            if (mPreviewReadyCallback != null) {
                mPreviewReadyCallback.onPreviewReady();
            }
            if (cameraAvailabilityListener != null) {
                cameraAvailabilityListener.onCameraAvailable();
            }
        }
    }

    /**
     * The value is passed to the camera unchanged; the allowed range comes from the camera's
     * parameters.
     */
    public void updateExposureSettings(int newExposureSetting) {
        if (mPhiCamera != null) {
            Camera.Parameters parameters = safeGetParameters(mPhiCamera);
            parameters.setExposureCompensation(newExposureSetting);
            mPhiCamera.setParameters(parameters);
        }
    }

    /**
     * Picks continuous-video focus in video mode and continuous-picture focus otherwise. It
     * changes the parameters only when that mode is supported and not already set, and returns
     * whether it did. With applyOnCamera, cancelAutoFocus ends any autofocus cycle before the
     * parameters are applied.
     */
    public boolean startContinuousFocus(Camera.Parameters cameraParameters, boolean applyOnCamera) {
        String focus_value;
        if (isInVideoMode()) {
            focus_value = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else {
            focus_value = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        CADMLog.d(LOG_TAG, "startContinuousFocus(): " + focus_value);
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        boolean updated = false;
        if (supportedFocusModes != null && supportedFocusModes.contains(focus_value) && !focus_value.equals(cameraParameters.getFocusMode())) {
            cameraParameters.setFocusMode(focus_value);
            if (applyOnCamera && (mPhiCamera != null)) {
                mPhiCamera.cancelAutoFocus();
                mPhiCamera.setParameters(cameraParameters);
            }
            updated = true;
        }
        return updated;
    }

    /**
     * Each call sends the analytics events and increments the picture counter, even when no
     * capture follows. A capture starts only with an open camera, a running preview, photo mode
     * and the normal phase. With focus requested and auto focus supported, autofocus and a
     * 3-second timer race, and whichever finishes first shoots.
     */
    public synchronized void takePicture(final boolean withFocus) {
        double x1 = mActivity.mDynamicOverlayView.getFirstSuggestionX();
        double y1 = mActivity.mDynamicOverlayView.getFirstSuggestionY();
        // The prebuilt map's "&ea" entry is replaced with the version name and the four suggestion
        // coordinates, each to four decimals.
        takePictureEventMap.put("&ea", versionName + String.format(", %.4f, %.4f, %.4f, %.4f",x1,y1,x,y));
        InnerTracker.send(takePictureEventMap);
        InnerTracker.sendSimple("faces", "" + mActivity.mDynamicOverlayView.getFaceCount());
        spConfig.incrementPictureCounter();
        CADMLog.i(CAMERA51_TAG, "sending event: " + versionName + String.format(", %.4f, %.4f, %.4f, %.4f",x1,y1,x,y));
        if ((mPhiCamera != null) && mIsPreviewStarted && !mIsVideo && (mCurrentPhase == PHASE_NORMAL)) {
            // The phase is set before any focus work, so a second press reaching triggerShutter or
            // takePicture is turned away.
            mCurrentPhase = PHASE_TAKING_PHOTO;
            mAutofocusAttempt = 0;
            if (withFocus) {
                Camera.Parameters cameraParameters = safeGetParameters(mPhiCamera);
                List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mPhiCamera.setParameters(cameraParameters);
                    mPhiCamera.autoFocus(this);
                    mAutofocusTimer = new CountDownTimer(AUTOFOCUS_WAIT_TIME, AUTOFOCUS_WAIT_TIME) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            if (mPhiCamera != null) {
                                callTakePicture();
                                // Continuous focus is restored with the parameters taken before
                                // autofocus started.
                                startContinuousFocus(cameraParameters, true);
                            }
                        }
                    };
                    mAutofocusTimer.start();
                } else {
                    callTakePicture();
                }
            } else {
                callTakePicture();
            }
        }
    }

    /**
     * Each failed focus retries while the attempt count is at most 3; the fourth result, or any
     * success, cancels the timer, shoots and restores continuous focus. Three failures followed by
     * a fourth run therefore shoot after four autofocus runs.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (isTakePictureClicked) {
            mAutofocusAttempt++;
            if (!success && (mAutofocusAttempt <= 3)) {
                mPhiCamera.autoFocus(this);
            } else {
                mAutofocusTimer.cancel();
                callTakePicture();
                startContinuousFocus(safeGetParameters(), true);
            }
        }
    }
    /**
     * Marks the preview as stopped and reports the camera unavailable. It sets firstTime so that
     * the next onPreviewFrame broadcasts one frame, then captures with no raw callback and the
     * JPEG delivered to onPictureTaken.
     */
    private void callTakePicture() {
        mIsPreviewStarted = false;
        if (cameraAvailabilityListener != null) {
            cameraAvailabilityListener.onCameraUnavailable();
        }
        firstTime = true;
        try {
            mPhiCamera.takePicture( new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                mActivity.showShutterAnimation();
                // One more image now awaits its scan; the scan callback in onPictureSaved counts
                // it down.
                numOfImagesInQueue.incrementAndGet();
                if(useCustomShutterSound) {
                    playShutterSound();
                }
            }
        }, null, this);
    }catch (RuntimeException e){
            // No picture comes, so the shot is ended here and the preview started afresh, as
            // onPictureTaken would.
            isTakePictureClicked = false;
            mCurrentPhase = PHASE_NORMAL;
            mPhiCamera.stopPreview();
            startCameraPreview();
        }
    }

    private void playShutterSound() {
        mActivity.playShutterSound();
    }

    public void setVideoStateListener(VideoStateCallback listener) {
        mVideoStateListener = listener;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The JPEG is saved in the background with the current output rotation, and mirrored for
        // the front camera.
        isTakePictureClicked = false;
        scanCompleted = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        (new SavePictureAsync(mOutputOrientation, this,mActivity,mirror)).execute(data);
        updateCameraRotation();
        // The phase must be back to normal before startCameraPreview, which refuses to run while a
        // photo is being taken.
        mCurrentPhase = PHASE_NORMAL;
        // A switch to video requested mid-shot runs now and restarts the preview itself.
        if (mPendingSwitchToVideoMode) {
            mPendingSwitchToVideoMode = false;
            switchToVideo(true);
        } else {
            startCameraPreview();
        }
    }

    /**
     * Unlike onPictureTaken, this leaves the phase, the rotation and the preview alone.
     */
    public void onSnapshotTaken(byte[] data, Camera camera) {
        isTakePictureClicked = false;
        scanCompleted = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        boolean mirror = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        (new SavePictureAsync(mOutputOrientation, this,mActivity,mirror)).execute(data);

    }

    /**
     * Scans the saved file and broadcasts ACTION_NEW_PICTURE; in photo mode it also offers quick
     * share. A null path does nothing at all.
     */
    @Override
    public void onPictureSaved(File savePicturePath) {
        if (savePicturePath != null) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{savePicturePath.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public final void onScanCompleted(String path, Uri uri) {
                            // Only the scan that brings the counter to zero notifies. With two
                            // shots in flight, the first scan leaves 1 and is silent, and the
                            // second reaches 0 and reports its own uri.
                            if (numOfImagesInQueue.decrementAndGet() == 0) {
                                if (uri != null) {
                                    if (mActivity.getIntent().getAction() != null) {
                                        // When launched to capture an image, the activity finishes
                                        // with a result, and the action is cleared so that later
                                        // shots do not finish it again.
                                        if (mActivity.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                                            mActivity.finishWithResult();
                                            mActivity.getIntent().setAction(null);
                                            return;
                                        } else {
                                            scannedUri = uri;
                                        }
                                    }
                                    CADMLog.i(LOG_TAG, "Updated media with uri: " + uri.toString());
                                    scanCompleted = true;
                                    if (mOnNewMediaDataListener != null) {
                                        mOnNewMediaDataListener.newMediaAvailable(uri, false);
                                    }
                                }

                            }

                        }
                    });
            Uri imageUri = Uri.fromFile(savePicturePath);
            getContext().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, imageUri));
            if (!isInVideoMode()) {
                showQuickShare(savePicturePath);
            }
        }
    }


    private void showQuickShare(File savePicturePath) {

            // Shows the quick-share button only when a channel is chosen and Utils reports it
            // available.
            SharedPreferencesConfig.QuickShareChannel quickShareChannel = spConfig.getQuickShare();
            if(quickShareChannel != SharedPreferencesConfig.QuickShareChannel.NONE && Utils.isQuickShareChannelAvailable(quickShareChannel)) {
                if(mActivity != null && mActivity.mUIControllers != null)
                    mActivity.mUIControllers.showQuickShareButton(quickShareChannel, savePicturePath);
            }


    }

    /**
     * Marks the scan as finished so that isScanCompleted does not wait, and tells the listener
     * with a null uri.
     */
    @Override
    public void onPictureFailToSave() {
        decrementImageCounter();
        scanCompleted = true;
        if(mOnNewMediaDataListener != null){
            mOnNewMediaDataListener.newMediaAvailable(null,false);
        }
    }

    /**
     * Starts recording when in video mode with an open, previewing camera and the normal phase.
     * MediaRecorder is set up in the order its state machine needs: sources, profile, output file,
     * orientation, prepare, start. Any failure goes to onVideoError.
     */
    public synchronized void startTakingVideo() {
        CADMLog.d(LOG_TAG, "Called start taking video");
        Camera.Parameters parameters;
        try {
            // A RuntimeException from the parameters ends the call before any state changes.
            parameters = safeGetParameters(mPhiCamera);
        } catch (RuntimeException e) {
            return;
        }
        // Runs before the checks below, so the fade starts even when no recording begins;
        // stopTakingVideo resets the shade.
        mRenderThread.startBlackShadeFadeOut();

        if (mIsVideo && (mPhiCamera != null) && mIsPreviewStarted && (mCurrentPhase == PHASE_NORMAL)) {
            // Set first so that onVideoError, which acts only in this phase, can clean up any
            // failure below, and so that the next shutter press stops the recording.
            mCurrentPhase = PHASE_TAKING_VIDEO;
            if (mVideoStateListener != null) {
                mVideoStateListener.onVideoStartRecording();
            }

            CamcorderProfile cameraProfile = getSelectedVideoProfile();
            if (cameraProfile == null) {
                onVideoError();
                return;
            }

            if(!Utils.isNexus4())parameters.setRecordingHint(true);
            mPhiCamera.setParameters(parameters);
            // unlock hands the camera to MediaRecorder. stopTakingVideo locks it back once the
            // recorder has stopped, and onVideoError once a failed recorder is let go.
            mPhiCamera.unlock();

            mVideoRecorder = new MediaRecorder();
            mPhiCamera.setCameraToMediaRecorder(mVideoRecorder);
            mVideoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mVideoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            CADMLog.i(LOG_TAG, "Preview size: " + mostSuitable3by4PreviewSize.width + " " + mostSuitable3by4PreviewSize.height +
                    ", profile size: " + cameraProfile.videoFrameWidth + " " + cameraProfile.videoFrameHeight);
            mVideoRecorder.setProfile(cameraProfile);

            //means that setOutputToFile has failed.
            if (!setVideoOutputFile()) {
                onVideoError();
                return;
            }

            // Tags the file with the current output rotation, such as 90, so that players turn it
            // upright.
            mVideoRecorder.setOrientationHint(mOutputOrientation);

            mVideoRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    onVideoError();
                }
            });

            try {
                mVideoRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                onVideoError();
                return;
            }

            try {
                mVideoRecorder.start();
            } catch (RuntimeException e) {
                onVideoError();
            }
            InnerTracker.sendSimple("taking video");
        }
        // The shutter animation is sized to zero on every call; switchToCamera restores it.
        mActivity.setShutterAnimationSize(0, 0);
    }

    /**
     *
     * @return the last selected video profile, or the first profile if null (e.g., when using for the first time)
     */
    private CamcorderProfile getSelectedVideoProfile() {
        // mCameraId is compared with the facing constants, so id 0 uses the back lists and
        // preferences and any other id the front ones.
        CamcorderProfile cameraProfile =  getSelectedVideoProfile(mCameraId);
        if (cameraProfile == null) {
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraProfile = cameraProfiles3OnlyBack.get(0);
                spConfig.setLastSelectedBackVideoQuality(cameraProfile);
            } else {
                cameraProfile = cameraProfiles3OnlyFront.get(0);
                spConfig.setLastSelectedFrontVideoQuality(cameraProfile);
            }
        }
        return cameraProfile;
    }


    /**
     * Acts only during a recording. It releases the recorder and relocks the camera, deletes the
     * partial file, shows a toast, returns to the normal phase and reports the stop. The preview
     * is not restarted here.
     */
    private void onVideoError() {
        if (mCurrentPhase == PHASE_TAKING_VIDEO) {

            if (mVideoRecorder != null) {
                mVideoRecorder.reset();
                mVideoRecorder.release();
                mVideoRecorder = null;
                // The recorder had the camera since unlock; it is taken back.
                mPhiCamera.lock();
            }

            if ((mVideoOutputFile != null) && mVideoOutputFile.exists()) {
                mVideoOutputFile.delete();
                mVideoOutputFile = null;
            }

            Toast.makeText(getContext(), R.string.video_error_recording, Toast.LENGTH_SHORT).show();
            mCurrentPhase = PHASE_NORMAL;
            if (mVideoStateListener != null) {
                mVideoStateListener.onVideoStopRecording();
            }
        }
    }


    /**
     * Stops, resets and releases the recorder, then relocks the camera and applies any deferred
     * rotation. It scans and broadcasts the file, restarts the video preview and returns to the
     * normal phase. If stop() throws, onVideoError takes over while the recorder is still set, so
     * it can release it and delete the file.
     */
    public synchronized void stopTakingVideo() {
        CADMLog.d(LOG_TAG, "stop recording Video");
        mRenderThread.resetBlackShade();
        if (mVideoRecorder != null) {
            if (mCurrentPhase == PHASE_TAKING_VIDEO) {
                CADMLog.d(LOG_TAG, "stop video recording");
                try {
                    mVideoRecorder.stop();
                    mVideoRecorder.reset();
                    mVideoRecorder.release();
                    mVideoRecorder = null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    CADMLog.d(LOG_TAG, "runtime exception when stopping video");
                    onVideoError();
                    return;
                }
                scanCompleted = false;
                mPhiCamera.lock();

                if (mIsPendingOrientationChange) {
                    updateCameraRotation();
                }

                if (mVideoStateListener != null) {
                    mVideoStateListener.onVideoStopRecording();
                }
                // Scanning is asynchronous; a null uri sends no notification and leaves
                // scanCompleted false.
                MediaScannerConnection.scanFile(getContext(), new String[]{mVideoOutputFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            scannedUri = uri;
                            scanCompleted = true;
                            if (mOnNewMediaDataListener != null) {
                                mOnNewMediaDataListener.newMediaAvailable(uri, true);
                            }
                        }
                    }
                });
                Uri videoFileUri = Uri.fromFile(mVideoOutputFile);
                getContext().sendBroadcast(new Intent(Camera.ACTION_NEW_VIDEO, videoFileUri));
                // Cleared only after the broadcast Uri is built from it.
                mVideoOutputFile = null;
                mIsPreviewStarted = false;
                mPhiCamera.stopPreview();
                safeStartPreview(mPhiCamera,mIsVideo);
                mIsPreviewStarted = true;
                resetFlashInGalaxy();
                mCurrentPhase = PHASE_NORMAL;

                if (mPreviewReadyCallback != null) {
                    mPreviewReadyCallback.onPreviewReady();
                }
            }
        }
    }

    /**
     * Only where Utils.isGalaxyS5() or Utils.isGalaxyTab3() holds, in video mode with torch
     * stored: the torch is set off and then back on, with the parameters applied after each step.
     */
    private void resetFlashInGalaxy(){
        if (((Utils.isGalaxyS5() || Utils.isGalaxyTab3()) && isInVideoMode() &&
                spConfig.getCameraProperties().getFlashModeVideo(mCameraId).equals(FLASH_MODE_TORCH))) {
            Camera.Parameters cameraParams = safeGetParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mPhiCamera.setParameters(cameraParams);
            cameraParams.setFlashMode(FLASH_MODE_TORCH);
            mPhiCamera.setParameters(cameraParams);
        }
    }

    /**
     * Acts only with two or more cameras, an open camera and no capture running. It releases the
     * camera and flips mCameraId based on the stored hardware id, then saves the old camera's
     * flash and scene settings. It then reopens, reconfigures and restores flash. It returns the
     * new id, or the unchanged one when refused.
     */
    public int switchCamera(){

        if ((mPhiCamera != null) && Camera.getNumberOfCameras() >= 2 && (mCurrentPhase != PHASE_TAKING_PHOTO) && (mCurrentPhase != PHASE_TAKING_VIDEO)) {
            stopCamera();
            CameraProperties cameraProperties = spConfig.getCameraProperties();
            // The flash mode is read for the camera being left.
            String flashMode = (mIsVideo) ? cameraProperties.getFlashModeVideo(mCameraId) : cameraProperties.getFlashMode(mCameraId);
            int cameraIdToReport = cameraProperties.getHardwareCameraId();
            String sceneMode = cameraProperties.getSceneMode();
            // Direction comes from the stored hardware id, not mCameraId; a stored value other
            // than 0 or 1 leaves mCameraId unchanged, but the camera is still reopened.
            switch (cameraIdToReport){
                case 0:
                    mCameraId = 1;
                    mActivity.mDynamicOverlayView.setFlipImage(true);
                    // Stores the flash mode under the old camera's id and the newly selected
                    // mCameraId as the hardware id.
                    saveCameraProperties(flashMode, cameraIdToReport, sceneMode);
                    break;
                case 1:
                    this.mCameraId = 0;
                    mActivity.mDynamicOverlayView.setFlipImage(false);
                    saveCameraProperties(flashMode, cameraIdToReport, sceneMode);
                    break;
            }

            Camera.Parameters cameraParameters = openCamera();
            // Restarts the preview for the new camera, as the surface itself has not changed.
            doSurfaceChanged();


            if(cameraParameters != null) {
                if (mIsVideo) {
                    // The restore calls tell listeners the new camera's flash mode.
                    restoreFlashModeForVideo(cameraParameters);
                } else {
                    restoreFlashMode(cameraParameters);
                }

                cameraParameters.setRotation(mOutputOrientation);

            }
            mActivity.mUIControllers.updateHDRSupport();
            return mCameraId;
        }else {
            return mCameraId;
        }
    }

    public boolean isTakingPhoto() {
        return mCurrentPhase == PHASE_TAKING_PHOTO;
    }




    /**
     * In video mode off or auto is saved as off, and any other non-empty mode as torch. Empty
     * flash or scene values are not written, so the stored ones remain.
     */
    private void saveCameraProperties(final String flashMode, final int cameraIdToReport, final String sceneMode) {
        CameraProperties cameraProperties = spConfig.getCameraProperties();
        if (!flashMode.isEmpty()) {
            if (mIsVideo) {
                if(flashMode.equals(Camera.Parameters.FLASH_MODE_OFF) || flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                    cameraProperties.setFlashModeVideo(Camera.Parameters.FLASH_MODE_OFF,cameraIdToReport);
                else cameraProperties.setFlashModeVideo(FLASH_MODE_TORCH,cameraIdToReport);
            } else {
                cameraProperties.setFlashMode(flashMode,cameraIdToReport);
            }
        }
        // The hardware id is written only when mCameraId is not -1.
        if (mCameraId != -1) {
            cameraProperties.setHardwareCameraId(mCameraId);
        }
        if (!sceneMode.isEmpty()) {
            cameraProperties.setSceneMode(sceneMode);
        }
        spConfig.setCameraProperties(cameraProperties);
    }

    /**
     * Combines the camera's mount angle with the display rotation. A front camera at 270 degrees
     * with the display at rotation 0 gives (270 + 0) % 360 = 270, mirrored to (360 - 270) % 360 =
     * 90. A back camera at 90 degrees with the display at 90 gives (90 - 90 + 360) % 360 = 0.
     */
    private void setCameraDisplayOrientation(int cameraId, PhiCamera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Context context = getContext();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            DisplayMetrics dm = new DisplayMetrics();
            Camera.getCameraInfo(cameraId, info);
            display.getMetrics(dm);
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mDisplayOrientation = (info.orientation + degrees) % 360;
                mDisplayOrientation = (360 - mDisplayOrientation) % 360;
            } else {
                mDisplayOrientation = (info.orientation - degrees + 360) % 360;
            }
            CADMLog.d(LOG_TAG,"Display orientation: " + mDisplayOrientation);
            camera.setDisplayOrientation(mDisplayOrientation);
        }
    }

    /**
     * Sets the JPEG rotation. The front camera always gets the inverse of the display orientation
     * (display 90 gives 270). A locked activity orientation uses the display rotation, and
     * otherwise the display orientation is reused. The parameters change only when the value
     * differs from the last one applied.
     */
    private void setCameraPictureOrientation(Camera.Parameters params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        Context context = getContext();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // force portrait-up for front-facing camera
            mOutputOrientation = (360 - mDisplayOrientation) % 360;
        } else if ((mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) && (context != null)) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display's rotation (ROTATION_0..ROTATION_270, turned against the device) is
            // made into the device angle that getCameraPictureRotation takes.
            mOutputOrientation = getCameraPictureRotation((360 - windowManager.getDefaultDisplay().getRotation() * 90) % 360);
        } else {
            mOutputOrientation = mDisplayOrientation;
        }

        if (mLastPictureOrientation != mOutputOrientation) {
            params.setRotation(mOutputOrientation);
            mLastPictureOrientation = mOutputOrientation;
        }
    }

    /**
     * Calculates the picture rotation for the given device orientation,
     * rounded to the nearest multiple of 90 degrees.
     */
    private int getCameraPictureRotation(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 316 gives 360, which
        // the modulo then reduces. A back camera at 90 degrees with the device at 300 gives 270,
        // then (90 + 270) % 360 = 0.
        orientation = (orientation + 45) / 90 * 90;
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - orientation + 360) % 360;
        } else {
            rotation = (info.orientation + orientation) % 360;
        }
        return rotation;
    }

    private void getSupportedPreviewAndPictureSizes(Camera.Parameters parameters) {
        if (mPhiCamera != null) {
            mPreviewSizeList = parameters.getSupportedPreviewSizes();
            // The picture list is the cached set of up to three 4:3 sizes for the current facing,
            // not the camera's full list.
            mPictureSizeList = isCurrentBackCamera() ? backPicSizes4on3Only3 : frontPicSizes4on3Only3;
            mVideoSizeList = parameters.getSupportedVideoSizes();
        }
    }

    public List<String> getSupportedSceneModes() {
        CADMLog.d(LOG_TAG, "getSupportedSceneModes");
        if (mPhiCamera == null) {
            CADMLog.e(LOG_TAG, "mPhiCamera = null");
        }
        // Returns an empty list without a camera; with one, it returns the parameters' list, which
        // the platform returns as null when scene modes are unsupported.
        return (mPhiCamera != null) ? safeGetParameters(mPhiCamera).getSupportedSceneModes() : new ArrayList<String>();
    }

    private void setFrameRate(Camera.Parameters parameters) {
        if (mPhiCamera != null) {
            List<int[]> rangeFps = parameters.getSupportedPreviewFpsRange();
            if (rangeFps != null) {
                // the last range is the highest one
                int[] highestRange = rangeFps.get(rangeFps.size() - 1);
                int min = highestRange[0];
                int max = highestRange[1];
                parameters.setPreviewFpsRange(min, max);
            }
        }
    }

    /**
     * Clears the pending flag before applying. A RuntimeException from the camera is ignored,
     * including the NullPointerException raised when no camera is open.
     */
    private void updateCameraRotation() {
        mIsPendingOrientationChange = false;
        try {
            Camera.Parameters cameraParams = mPhiCamera.getParameters();
            cameraParams.setRotation(mOutputOrientation);
            mPhiCamera.setParameters(cameraParams);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Only drops the static reference; it releases neither the camera nor the listeners.
     */
    public void destroyInstance() {
        instance = null;
    }

    /**
     * Values in megapixels, in the same largest-to-smallest order as getFrontPicSizes4on3Only3;
     * for example, 2560x1920 shows as 4.9.
     */
    public ArrayList<Float> getFrontCameraMPList() {
        return frontCameraMPList;
    }

    public ArrayList<Float> getBackCameraMPList() {
        return backCameraMPList;
    }

    /**
     * Loads cached size lists and probes any missing facing by opening it briefly. It then builds
     * the video profiles, resolves the camera id, opens the camera and enables orientation
     * tracking. The probes must run before openCamera because they reuse the mPhiCamera field and
     * openCamera reads the cached lists.
     */
    private CameraPreview(final MainActivity activity, final int cameraId) {
        super(activity);
        this.mActivity = activity;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if(info != null) {
                versionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        SurfaceHolder holder = getHolder();
        // Registers surfaceCreated, surfaceChanged and surfaceDestroyed, which drive the rest of
        // the lifecycle.
        holder.addCallback(this);

        spConfig = SharedPreferencesConfig.from(activity);
        mIsVideo = spConfig.getIsVideoPreferenceKey();
        mIsPreviewStarted = false;
        mCurrentPhase = PHASE_NORMAL;
        mPendingSwitchToVideoMode = false;
        mCameraParamsUpdatesListeners = new LinkedList<CameraParamsUpdatesListener>();

        frontCameraMPList = spConfig.getFrontCameraMPList();
        frontPicSizes4on3Only3 = spConfig.getFrontPicSizes4on3Only3();
        if(frontCameraMPList == null || frontPicSizes4on3Only3 == null){
            getSupportedPictureSizesFrontCamera();
        }
        backCameraMPList = spConfig.getBackCameraMPList();
        backPicSizes4on3Only3 = spConfig.getBackPicSizes4on3Only3();
        if(backCameraMPList == null || backPicSizes4on3Only3 == null){
            getSupportedPictureSizesBackCamera();
        }

        initSupportedVideoQualities();

        initializeCameraId(cameraId);

        openCamera();

        enableOrientationChangeListener();

    }

    /**
     * On a RuntimeException it sleeps 700 ms on the calling thread and retries up to three times.
     * After that it shows exitGracefully and returns null, and the counter resets on every return.
     */
    private Camera.Parameters safeGetParameters(PhiCamera camera){
        Camera.Parameters cameraParams = null;
        try{
            cameraParams = camera.getParameters();
        }catch (RuntimeException e){
            if (safeParametersCounter < 3) {
                safeParametersCounter++;
                try {
                    Thread.sleep(700);
                }catch (InterruptedException ex){
                    //flow continue
                }
                cameraParams = safeGetParameters(camera);
            } else {
                exitGracefully();
            }
        }
        safeParametersCounter = 0;
        return cameraParams;
    }

    /**
     * Returns null when no camera is open.
     */
    public Camera.Parameters safeGetParameters(){
        return (mPhiCamera != null)  ? safeGetParameters(mPhiCamera) : null;
    }

    /**
     * Retries a failing start up to three times, 200 ms apart, before showing the exit dialog.
     */
    private void safeStartPreview(PhiCamera camera,boolean isVideo){
        try{
            camera.startPreview(isVideo);
            // Face detection can only start once the preview is running; it runs with the photo
            // preview.
            if (!isVideo) {
                camera.startFaceDetection();
            }
        }catch (RuntimeException e){
            if (safeStartPreviewCounter < 3) {
                safeStartPreviewCounter++;
                try {
                    Thread.sleep(200);
                }catch (InterruptedException ex){
                    //flow continue
                }
                safeStartPreview(camera, isVideo);
            } else {
                exitGracefully();
            }
        }
        safeStartPreviewCounter = 0;
    }

    /**
     * Blocks like showUnsupportedMessageAndExit: Looper.loop() keeps dispatching messages until
     * the user's OK finishes the activity.
     */
    private void exitGracefully(){
        AlertDialog ad = new AlertDialog.Builder(mActivity).create();
        ad.setTitle(mActivity.getString(R.string.cant_access_camera_message_title));
        ad.setCancelable(false);
        ad.setMessage(mActivity.getString(R.string.get_parameters_fail_message));
        ad.setButton(Dialog.BUTTON_POSITIVE, mActivity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RateUsDialog.appCrashed(mActivity);
                mActivity.finish();
            }
        });
        ad.show();
        try {
            Looper.loop();
        }catch (RuntimeException e){}
    }

    protected MainActivity mActivity;
    /**
     * Volatile because it is read and written from camera, recorder and UI callbacks.
     */
    private volatile int mCurrentPhase;

    private MediaRecorder mVideoRecorder;
    private File mVideoOutputFile;
    /**
     * Guards the flash toggles and restores, so that the stored mode and the camera parameters
     * change together.
     */
    private final Object mLock = new Object();

    private OnNewMediaData mOnNewMediaDataListener;
    /**
     * Loaded from the saved preference in the constructor; the switch methods write it back only
     * when asked.
     */
    private boolean mIsVideo;
    private boolean mIsPreviewStarted;
    private boolean mPendingSwitchToVideoMode;
    private MediaPlayer mShutterSoundPlayer;
    private OnOrientationChange mOnOrientationChange = null;
    private PreviewReadyCallback mPreviewReadyCallback = null;
    private VideoStateCallback mVideoStateListener;
    /**
     * Holds every persisted camera setting and the cached size lists.
     */
    private final SharedPreferencesConfig spConfig;
    private int mCameraId;
    /**
     * Stays -1 until a rotation is computed; the -1 in mLastPictureOrientation makes the first
     * setCameraPictureOrientation always apply its value.
     */
    private int mDisplayOrientation = -1;
    private int mOutputOrientation = -1;
    private int mLastPictureOrientation = -1;
    /**
     * Set while a capture defers a rotation change; updateCameraRotation clears it.
     */
    private volatile boolean mIsPendingOrientationChange;
    private List<CameraParamsUpdatesListener> mCameraParamsUpdatesListeners;
    private Camera.PreviewCallback mPreviewCallback;
    private ArrayList<Float> frontCameraMPList;
    private List<Camera.Size> frontPicSizes4on3Only3;
    private ArrayList<Float> backCameraMPList;
    private List<Camera.Size> backPicSizes4on3Only3;
    protected List<Camera.Size> mPreviewSizeList;
    protected List<Camera.Size> mVideoSizeList;
    protected List<Camera.Size> mPictureSizeList;
    private RenderHandler mRenderHandler;
    private RenderThread mRenderThread;
    private FrameLayout shutterBtn;
    /**
     * Uri of the most recent scan that did not finish the activity.
     */
    protected Uri scannedUri;


    /**
     * Copied from the stored properties for the current camera and applied by
     * configureCameraParameters.
     */
    private int mPictureSizeWidth;
    private int mPictureSizeHeight;

    /**
     * Compares the camera id with the back-facing constant, so id 0 counts as back.
     */
    public boolean isCurrentBackCamera() {
        return mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public List<Camera.Size> getFrontPicSizes4on3Only3() {
        return frontPicSizes4on3Only3;
    }

    public List<Camera.Size> getBackPicSizes4on3Only3() {
        return backPicSizes4on3Only3;
    }

    public List<CamcorderProfile> getCameraProfiles3OnlyBack() {
        return cameraProfiles3OnlyBack;
    }

    public List<CamcorderProfile> getCameraProfiles3OnlyFront() {
        return cameraProfiles3OnlyFront;
    }

    /**
     * False from a capture until its scan reports a uri or the save fails.
     */
    private boolean scanCompleted = true;


    public boolean isScanCompleted() {
        return scanCompleted;
    }

    /**
     * Latest suggestion coordinates from onSuggestionChanged, sent with each take-picture event.
     */
    private double x;
    private double y;


    /**
     * Field initialisers run right after super(activity), so getContext() already returns the
     * activity here.
     */
    String android_id = Settings.Secure.getString(getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);

    /**
     * Built once with the device id as its label; takePicture replaces only the action entry for
     * each shot.
     */
    private Map<String, String> takePictureEventMap = new HitBuilders.EventBuilder()
            .setCategory("image_taken")
            .setAction("")
            .setLabel(android_id)
            .build();
    /**
     * Set by callTakePicture so that exactly one later preview frame is turned into a broadcast
     * bitmap.
     */
    private boolean firstTime = false;

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {


        // Clears any one-shot preview callback before the frame is handed off.
        mPhiCamera.setOneShotPreviewCallback(null);
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                // Only the first frame after a capture is converted; firstTime is cleared here on
                // the background thread.
                if (data != null && firstTime) {
                    firstTime = false;
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    // Transform the data into a byte-stream
                    // and compress to JPEG with quality level 70%
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    final YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                    // The NV21 frame is compressed at full preview size to JPEG quality 70, then
                    // decoded back to a bitmap.
                    yuv.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 70, baos);

                    final byte[] rawImage = baos.toByteArray();
                    final Matrix transformMatrix = new Matrix();
                    transformMatrix.setRotate(0);

                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                    // The identity rotation makes this a plain copy of the decoded bitmap.
                    Bitmap preview = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            transformMatrix, true);
                    Intent intent = new Intent(GeneralConfig.BROADCAST_ON_PHOTO_TAKEN);
                    intent.putExtra("photo", preview);
                    // Sent only within the app through LocalBroadcastManager, with the bitmap
                    // under the "photo" extra.
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }}
