/*
 * Hosts the camera screen: it builds the preview, overlay and controller views, keeps them sized
 * to the display, and routes touches, keys, battery broadcasts and share requests to them.
 * onCreate measures the screen and loads sounds and analytics events once. onResume rebuilds the
 * controller overlay, the CameraPreview and, on API 14 and later, a fresh RenderThread; onPause
 * tears the camera, render thread and receivers down again, so both UI objects are null between a
 * pause and the next resume. Touches go first to the controller overlay; whatever it leaves goes
 * to a pinch detector that steps zoom, a tap detector that focuses, places markers or takes video
 * snapshots, and a two-finger drag counter that toggles the mask view. Static fields expose the
 * current instance and the forced output file of an image-capture intent to other classes.
 */
package com.prilatia.android;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.glView.RenderThread;
import com.prilatia.android.ui.CameraController;
import com.prilatia.android.ui.RotateDialogsLayout;
import com.prilatia.android.ui.dialogfragment.AdvancedSettingsDialogFragment;
import com.prilatia.android.utils.CADMLog;
import com.prilatia.android.utils.InnerTracker;
import com.prilatia.android.utils.RateUsDialog;
import com.prilatia.android.utils.Utils;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.jalbetia.JalbetiaSdkLoader;
import com.obmelio.jalbetia.PhiCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements View.OnTouchListener, UiController, CameraController {

    private static final String TAG = "MainActivity";
    private static final String CAMERA51_TAG = "SnapLens";
    private static final int EVENT_VERSION_DEFAULT_CAMERA_APP = 1002;

    public static final String TUTORIAL_CALLED_FROM_MAIN_ACTIVITY = "tutorial_from_main_activity";

    // activity has convenient static access
    public static MainActivity thiz;
    /**
     * thiz holds the most recently created instance, set in onCreate, and backs the static
     * forced-filename accessors; sActivity is set in onResume and cleared in onPause, so it is
     * non-null only while this activity is in the foreground.
     */
    public static MainActivity sActivity = null;

    /**
     * Controller overlay created in onResume and nulled in releaseCameraData during onPause; it
     * also receives accelerometer events and gets first refusal of every touch in onTouch.
     */
    protected UIControllersOverlay mUIControllers;
    private FrameLayout          mUIControllersContainer;

    /**
     * Promotion code checked in onResume; when the stored promotion for it is set, adFree is true
     * and share intents carry no promotional text.
     */
    public static  final int    APPTURBO_PROMOTION_CODE = 1004;

    /**
     * Pool created in onCreate and released in onDestroy; it holds the focus beep and, when
     * loaded, the system shutter click.
     */
    private SoundPool sounds;

    /**
     * Assigned in setJalbetiaOverlay, not in onCreate, so methods that dereference it directly
     * (onPause, closeNotifications, clearNotifications, updateRotatableLayout) rely on that call
     * having happened first.
     */
    protected DynamicOverlayView mDynamicOverlayView;

    protected FrameLayout mFrameLayoutSurfaceCameraPreviewHolder;
    /**
     * Created by createCameraPreview and destroyed by releaseCameraData, so it exists only from a
     * resume until the following pause.
     */
    protected CameraPreview mCameraPreview;
    private SymmetryOverlayView mSymmetryOverlayView;

    /**
     * Registered for ACTION_BATTERY_CHANGED in onResume and unregistered in onPause.
     */
    private BatteryLevelReceiver mBatteryLevelReceiver;
    /**
     * A holder for the rotatable overlay dialogs
     */
    private RotateDialogsLayout mRotateLayout;

    private GeekView mGeekView;

    /*GL RENDER THREAD*/
    private RenderThread mRenderThread;

    /**
     * Analytics hit maps built once in onCreate with the device ANDROID_ID as label; the app-start
     * one is resent on every resume and the geek one on each enable request.
     */
    private Map<String, String> geekModeEventMap;
    private Map<String, String> appStartEventMap;

    String android_id;

    private View mShutterAnimation;
    private AnimationDrawable mShutterAnimationDrawable;

    /**
     * Pixel sizes computed in onCreate: surfaceHeight is a 3:4 frame on the screen width,
     * videoWidth and videoHeight a 9:16 frame fitted to the screen; updateLayoutsSize may later
     * change videoWidth.
     */
    protected int surfaceHeight, screenWidth, screenHeight, videoWidth, videoHeight;

    private View mExportView;
    private ImageView mExportImageView;

    /**
     * Both detectors are created in setJalbetiaOverlay and fed from onTouch.
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector singleClickDetector;
    /**
     * zoom caches the level last requested by zoom(int); maxZoom is the camera's upper bound, read
     * in setJalbetiaOverlay.
     */
    private int zoom, maxZoom;
    /**
     * Marker hit radius in pixels, 5 % of the screen diagonal, set in onCreate and used by
     * isMarkerAlreadyChosen.
     */
    private int THRESHOLD;
    /**
     * Acts as a try-lock in zoom(int): getAndSet(false) lets only a caller that finds it true
     * proceed.
     */
    private AtomicBoolean zoomDone = new AtomicBoolean(true);

    /**
     * Minimum gap in milliseconds between two snapshots taken by tapping during video recording.
     */
    private static final long SNAPSHOT_TIME_INTERVAL = 1000;
    /**
     * Window in milliseconds for counting the three two-finger drags that toggle geek mode.
     */
    private static final long GEEK_MODE_TIME_THRESH = 3500;
    /**
     * Cleared before each touch is given to the scale detector and set by ScaleListener when a
     * step is applied, so a pinch is not also taken as a tap.
     */
    private boolean hasPinchZoomed;


    /**
     * Should rate-dialog be shown when user leaves app?
     */
    private boolean showRateDialog;

    /**
     * Per-zoom-level ratios passed in through setZoomRatios and indexed by the camera zoom level
     * in updateZoom; null until set.
     */
    private float[] nexus4ZoomRatios;

    /**
     * Output file requested by an image-capture intent, set by setResultDestination on every
     * resume; null when the activity was not started for ACTION_IMAGE_CAPTURE or the extra could
     * not be read.
     */
    private File forceFilename = null;
    private Uri forceFilenameUri;

    /**
     * Kept so BatteryLevelReceiver shows at most one low-battery dialog at a time.
     */
    private AlertDialog batteryAlertDialog;

    //                                      for Facebook Login Logic
    ////////////////////////////////////////////////////////////////////
    private UiLifecycleHelper uiHelper;
    /**
     * Request code attached to the publish-permission request in requestPublishPermissions.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    //                                      for geek mode
    ////////////////////////////////////////////////////////////////////
    private int twoFingersTouchPosition;
    /**
     * Start time of the current geek-mode counting window and the number of qualifying drags seen
     * in it; geekModeCount is true from a two-finger touch-down until that drag has been counted,
     * so one long drag counts once.
     */
    private long geekModeTimeOfFirst = 0;
    private int geekModeCounter = 0;
    private boolean geekModeCount;

    /**
     * Time of the last video snapshot, used to limit how often snapshots are taken
     */
    private long lastSnapshotTime = 0;


    /**
     * -1 means no shutter sound id is held; isShutterSoundAvailable tests this sentinel.
     */
    private int shutterSound = -1;

    public SharedPreferencesConfig mSharedPreferencesConfig;

    /**
     * Refreshed from the promotion flag on each resume; when true, the share wrappers pass empty
     * text.
     */
    private boolean adFree;
    private int focusSuccessSound;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permissions are requested before the layout is inflated; the request is asynchronous, so
        // onCreate continues without waiting for the user's answer.
        super.onCreate(savedInstanceState);

        // checks permissions and requests them if needed
        checkPermissions();

        // set strict mode
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        setContentView(R.layout.activity_main_new);


        // for Facebook login logic
        ///////////////////////////////
        uiHelper = new UiLifecycleHelper(this, null);
        // The UiLifecycleHelper must see the lifecycle callbacks; this activity forwards onCreate,
        // onResume, onPause, onSaveInstanceState, onActivityResult and onDestroy to it.
        uiHelper.onCreate(savedInstanceState);

        // thiz is assigned before anything that may call the static forced-filename accessors,
        // which dereference it.
        thiz = this;
        InnerTracker.init(this);

        mBatteryLevelReceiver = new BatteryLevelReceiver();


        // Hands the SDK loader the application context and a raw resource before any PhiCamera
        // work happens.
        JalbetiaSdkLoader.setApplicationContext(getApplicationContext(), R.raw.tree);

        // Preferences must be loaded before initializeFirstData, which reads and writes camera
        // properties through them.
        mSharedPreferencesConfig = SharedPreferencesConfig.from(this);

        // container for the notification toasts
        FrameLayout toastsContainer = findViewById(R.id.notifications_container);
        mRotateLayout = findViewById(R.id.rotatable_dialog_container);
        // frame layout holding the surface view
        mFrameLayoutSurfaceCameraPreviewHolder = findViewById(R.id.frame_layout_surface_camera_preview_holder);
        mGeekView = findViewById(R.id.geek_view);
        mGeekView.setMainActivity(this);

        mShutterAnimation = findViewById(R.id.viewShutterAnim);
        // The shutter view's background must be an AnimationDrawable or this cast fails;
        // showShutterAnimation restarts this drawable.
        mShutterAnimationDrawable = (AnimationDrawable) mShutterAnimation.getBackground();

        mExportView = findViewById(R.id.exportView);
        mExportImageView = findViewById(R.id.imageViewExport);

        // get display size to set notifications size
        Point screenDimen = Utils.getDefaultDisplaySize(this);
        // Example for a 1080 x 1920 screen with a 126 px navigation bar: surfaceHeight = (1080 /
        // 3) * 4 = 1440, and videoHeight = (1080 + 126) / 0.5625 = 2144, 0.5625 being 9/16.
        screenWidth = screenDimen.x;
        screenHeight = screenDimen.y;
        // Integer division happens first, so widths not divisible by 3 round down: 1081 also gives
        // 360 * 4 = 1440.
        surfaceHeight = (screenWidth / 3) * 4;
        // The navigation bar height is added to the width before converting it to a 9:16 height;
        // getNavBarHeight returns 0 when the system dimension is absent.
        videoHeight = (int) ((screenWidth + getNavBarHeight(getApplicationContext())) / 0.5625);
        videoWidth = screenWidth;

        // Hypotenuse of 5 % of each screen side, i.e. 5 % of the diagonal: for 1080 x 1920,
        // sqrt(54^2 + 96^2) = sqrt(12132), about 110.1, truncated to 110 px.
        THRESHOLD = (int)Math.sqrt(Math.pow(screenWidth * 0.05,2) + Math.pow(screenHeight * 0.05,2));

        // If the 9:16 height does not fit, height is clamped to the screen and width recomputed:
        // with videoHeight 2144 on a 2000 px tall screen, videoHeight becomes 2000 and videoWidth
        // 2000 * 0.5625 = 1125.
        if (videoHeight > screenHeight) {
            videoHeight = screenHeight;
            videoWidth = (int) (videoHeight * 0.5625);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                surfaceHeight);

        // The notification container gets the full width and the 3:4 surface height so toasts stay
        // within that area.
        toastsContainer.setLayoutParams(lp);

        // Defaults must be stored here because createCameraPreview, run later from onResume, reads
        // the hardware camera id from these properties.
        initializeFirstData();

        // Pool of up to 10 simultaneous streams on the music stream, matching
        // setVolumeControlStream below so the volume keys control these sounds.
        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        focusSuccessSound = sounds.load(this, R.raw.camera_focus_beep, 1);

        // Shutter
        Uri shutterFile = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
        if (shutterFile != null) {
            shutterSound = sounds.load(shutterFile.getPath(), 1);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        CADMLog.d(TAG, "onCreate'd");

        // ANDROID_ID is read once and used as the label of the analytics events sent by this
        // class.
        android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        geekModeEventMap = new HitBuilders.EventBuilder()
                .setCategory("geek_mode_activated")
                .setAction("geek_mode_activated")
                .setLabel(android_id).build();

        appStartEventMap = new HitBuilders.EventBuilder()
                .setCategory("app_activated")
                .setAction("app_activated")
                .setLabel(android_id).build();
    }

    /**
     * Looks up the system dimension resource navigation_bar_height by name and returns its pixel
     * size, or 0 when getIdentifier finds no such resource and returns id 0.
     */
    private int getNavBarHeight(Context context){
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resizes the preview holder to the video height, either at the preview's aspect ratio or at
     * full screen width, centred horizontally. With isShowAll, videoHeight 1920 and an aspect
     * ratio of 0.5625, videoWidth becomes 1080 and stays in the field that setShutterAnimationSize
     * later reads. The old params are read before the new ones are set, and the surface is re-laid
     * out only when the previous layout had no MATCH_PARENT dimension. mCameraPreview is
     * dereferenced whenever isShowAll is true or that re-layout runs.
     */
    public void updateLayoutsSize(boolean isShowAll) {
        ViewGroup.LayoutParams layParams;

        layParams = mFrameLayoutSurfaceCameraPreviewHolder.getLayoutParams();

        FrameLayout.LayoutParams params;

        if(isShowAll) {
            double videoAspectRatio = mCameraPreview.getVideoAspectRatio();
            videoWidth =  (int) (videoHeight * videoAspectRatio);
            params = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        }
        else {
            params = new FrameLayout.LayoutParams(screenWidth, videoHeight);
        }
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mFrameLayoutSurfaceCameraPreviewHolder.setLayoutParams(params);

        if (layParams.height != ViewGroup.LayoutParams.MATCH_PARENT && layParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            mCameraPreview.doSurfaceChanged();
        }

    }


    /**
     * Requests all five permissions together under request code 1337 when any one of them is
     * missing; when all are granted nothing is requested. checkSelfPermission and
     * requestPermissions are Activity methods from API 23.
     */
    private void checkPermissions() {
        if (!canAccessLocation() || !canAccessCamera() || !canReadStorage() || !canWriteStorage() || !canRecordSound()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1337);
        }
    }

    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private boolean canAccessCamera() {
        return (hasPermission(Manifest.permission.CAMERA));
    }

    private boolean canReadStorage() {
        return (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    private boolean canRecordSound(){
        return (hasPermission(Manifest.permission.RECORD_AUDIO));
    }

    private boolean canWriteStorage() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * True only when checkSelfPermission reports PERMISSION_GRANTED for the given permission.
     */
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    /**
     * Runs on every resume. An IllegalArgumentException from reading the quick-share choice is
     * treated as first run: if any quick-share channel is available, the first available channel
     * in enum order other than NONE is stored and the quick-share menu is opened; otherwise NONE
     * is stored. mUIControllers must already exist, which onResume ensures by calling this after
     * creating it.
     */
    private void callQuickShareIfFirstTime() {
        try {
            mSharedPreferencesConfig.getQuickShare();
        }
        catch(IllegalArgumentException e) {
            if (Utils.isQuickShareChannelsAvailable(this)) {
                for(SharedPreferencesConfig.QuickShareChannel channel : SharedPreferencesConfig.QuickShareChannel.values()) {
                    if(channel != SharedPreferencesConfig.QuickShareChannel.NONE &&
                            Utils.isQuickShareChannelAvailable(channel)) {
                        mSharedPreferencesConfig.setQuickShare(channel);
                        break;
                    }
                }
                mUIControllers.showQuickShareMenu(false, true);
            }
            else {
                mSharedPreferencesConfig.setQuickShare(SharedPreferencesConfig.QuickShareChannel.NONE);
            }
        }
    }

    /**
     * Stores the array reference; updateZoom indexes it by camera zoom level.
     */
    public void setZoomRatios(float[] zoomRatios) {
        this.nexus4ZoomRatios = zoomRatios;
    }

    /**
     * Decides where a captured picture must go. Only an ACTION_IMAGE_CAPTURE intent with a
     * readable EXTRA_OUTPUT uri sets a forced file; any exception while reading it, such as
     * missing extras or a null uri, and every other action, including none, clear it to null. It
     * runs on each resume, so the value follows getIntent() at that time.
     */
    private void setResultDestination(){
        if (getIntent().getAction() != null){
            if (getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                try {
                    forceFilenameUri = getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
                    MainActivity.setForceFilename(new File(forceFilenameUri.getPath()));

                    // "/scrapSpace" is redirected to a temp file on external storage
                    if (MainActivity.getForceFilename().getAbsolutePath().equals("/scrapSpace")){

                        // The redirect path is built under external storage, and its parent
                        // directories are created before anything is written there.
                        MainActivity.setForceFilename(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mms/scrapSpace/.temp.jpg"));
                        (new File(MainActivity.getForceFilename().getParent())).mkdirs();
                    }

                } catch (Exception e) {
                    MainActivity.setForceFilename(null);
                }
            }
            else{
                MainActivity.setForceFilename(null);
            }
        }
        else{
            MainActivity.setForceFilename(null);
        }
    }


    /**
     * Static accessors that read and write the fields of the instance in thiz, so they require
     * onCreate to have run at least once.
     */
    public static File getForceFilename(){ return thiz.forceFilename; }
    public static void setForceFilename(File fileName){ thiz.forceFilename = fileName; }

    public static Uri getForceFilenameURI(){ return thiz.forceFilenameUri; }
    public static void setForceFilenameURI(Uri filenameUri){  thiz.forceFilenameUri = filenameUri; }


    /**
     * Stores default camera properties only when none are saved yet, so stored choices survive
     * restarts.
     */
    private void initializeFirstData() {
        // store default camera properties if none are saved yet
        CameraProperties props = mSharedPreferencesConfig.getCameraProperties();
        if (props == null) {
            CameraProperties cameraProperties = new CameraProperties("auto", "off", 0, "auto", false);
            mSharedPreferencesConfig.setCameraProperties(cameraProperties);
        }

    }


    /**
     * Sizes the shutter flash overlay. Passing 0 x 0 means match the video frame: the view takes
     * videoWidth x videoHeight and, when narrower than the screen, is shifted right by half the
     * gap, e.g. (1080 - 1000) / 2 = 40 px, to centre it. Any other size is applied as given with
     * no shift.
     */
    public void setShutterAnimationSize(int width, int height){
        ViewGroup.LayoutParams layoutParams = mShutterAnimation.getLayoutParams();

        if(width == 0 && height == 0) {
            layoutParams.width = videoWidth;
            layoutParams.height = videoHeight;
            if(videoWidth < screenWidth){
                int dX = (screenWidth - videoWidth)/2;
                mShutterAnimation.setTranslationX(dX);
            }
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
            mShutterAnimation.setTranslationX(0);
        }

        mShutterAnimation.setLayoutParams(layoutParams);
    }

    public ImageView getExportImageView(){
        return mExportImageView;
    }

    public View getExportView(){
        return mExportView;
    }

    /**
     * Keeps the GL renderer's zoom in step with the camera, only on the model checked by isNexus4
     * and only when a render thread exists. Outside HDR scene mode it sends the ratio stored for
     * the current zoom level, skipping levels beyond the ratio array or when no array was set; in
     * HDR it sends 1, so the renderer shows no zoom.
     */
    public void updateZoom(Camera.Parameters params) {
        if (isNexus4() && mRenderThread != null) {
            // stops zoom in hdr
            if (!params.getSceneMode().equals(Camera.Parameters.SCENE_MODE_HDR)) {
                if (nexus4ZoomRatios != null && nexus4ZoomRatios.length > params.getZoom()) {
                    mRenderThread.getHandler().sendUpdateZoom(nexus4ZoomRatios[params.getZoom()]);
                }
            } else {
                mRenderThread.getHandler().sendUpdateZoom(1);
            }
        }
    }

    /**
     * Captures a still while video is recording. When the camera supports video snapshots,
     * takePicture is used with the shutter sound off and the raw-data callback turning it back on;
     * otherwise one preview frame is wrapped as NV21, compressed to JPEG at quality 50 over the
     * whole frame, and handed to the preview after the flash animation and counter increment.
     * Callers rate-limit it; see SingleClickListener.
     */
    private void takeSnapshot() {
        // skipped on Nexus 5 running API 21
        if (!Utils.isNexus5()
                || (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP))
        {
            if (mCameraPreview.mPhiCamera.getStaticParameters().isVideoSnapshotSupported()) {
                mCameraPreview.mPhiCamera.enableShutterSound(false);
                mCameraPreview.mPhiCamera.takePicture(mCameraPreview.getSnapshotShutterCallback(), new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        camera.enableShutterSound(true);
                    }
                }, mCameraPreview.getSnapshotPictureCallback());
            } else {
                // setOneShotPreviewCallback delivers a single frame, so each call yields at most
                // one image on this path.
                mCameraPreview.mPhiCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {

                        Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        YuvImage im = new YuvImage(bytes, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                        Rect r = new Rect(0,0,im.getWidth(),im.getHeight());
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        im.compressToJpeg(r, 50, byteArrayOutputStream);

                        showShutterAnimation();

                        mCameraPreview.incrementImageCounter();
                        mCameraPreview.onSnapshotTaken(byteArrayOutputStream.toByteArray(), camera);
                    }
                });
            }
        }
    }

    /**
     * Runs one auto-focus pass: it switches the focus mode to auto, triggers autoFocus, and in the
     * callback hands the same parameter object to startContinuousFocus, playing the beep only on
     * success. Any RuntimeException from reading or setting parameters or from autoFocus is
     * swallowed, so the tap then has no focus effect. Does nothing when the preview holds no
     * PhiCamera.
     */
    private void autoFocus()
    {
        if(mCameraPreview.mPhiCamera != null)
        {
            try {
                final Camera.Parameters cameraParameters = mCameraPreview.safeGetParameters();
                // set the focus mode
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                // set Camera parameters
                mCameraPreview.mPhiCamera.setParameters(cameraParameters);

                mCameraPreview.mPhiCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mCameraPreview.startContinuousFocus(cameraParameters, true);
                        if (success)
                            sounds.play(focusSuccessSound, .99f, .99f, 0, 0, 1.0f);
                    }
                });
            }catch(RuntimeException e){

            }
        }
    }


    /**
     * Forwards results to the UiLifecycleHelper so pending share dialogs complete; their outcomes
     * are only logged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("snaplens", String.format("Facebook Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("snaplens", "Facebook share Success!");
            }
        });
    }

    /**
     * GL rendering is used on API 14 and later; onResume and onPause both branch on this so the
     * render thread is created and shut down together.
     */
    private boolean useGL(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Plays only when the system click was loaded into an id: volume 0.99 on both channels,
     * priority 0, no loop, normal rate.
     */
    public void playShutterSound(){
        if (isShutterSoundAvailable())
            sounds.play(shutterSound, .99f, .99f, 0, 0, 1.0f);
    }

    public boolean isShutterSoundAvailable(){
        return shutterSound!= -1;
    }

    @Override
    protected void onRestart() {
        CADMLog.e(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Order matters below: the controller overlay must exist before createCameraPreview hands
        // it the preview, and the preview must exist before its parameters feed the render thread.
        sActivity = this;
        uiHelper.onResume();

        InnerTracker.send(appStartEventMap);
        CADMLog.i(CAMERA51_TAG, "sending event: app started");

        setResultDestination();

        Utils.setAvailableQuickShareChannels(this);

        // A new RenderThread is built on each resume, since the previous one was shut down in
        // onPause and a Java thread cannot be started twice.
        if (useGL()) {
            Point size = Utils.getDefaultDisplaySize(this);
            mRenderThread = new RenderThread(size);
        }

        // mUIControllers is null after releaseCameraData, so it is recreated and re-added to its
        // container on each resume that follows a pause.
        if (mUIControllers == null) {
            mUIControllers = new UIControllersOverlay(this, null);

            mUIControllersContainer = findViewById(R.id.UIControllersOverlay);
            mUIControllersContainer.addView(mUIControllers);
        }

        // create the camera preview
        if (mCameraPreview == null) {
            createCameraPreview();
        }

        // The render thread gets the preview size and is started, and waitUntilReady blocks here
        // until it is ready; only then is it passed to the preview.
        Camera.Parameters parms = mCameraPreview.safeGetParameters();
        if (useGL()) {
            mRenderThread.setCameraPreviewSize(parms.getPreviewSize().width, parms.getPreviewSize().height);
            mRenderThread.setName("TexFromCam Render");
            mRenderThread.start();
            mRenderThread.waitUntilReady();
            mCameraPreview.setRenderThread(mRenderThread);
        }

        // The overlay is hidden while any fragment is on the back stack or the preview is in video
        // mode, and otherwise shown unless the video preference is set (see
        // toggleJalbetiaOverlay).
        if(  getFragmentManager().getBackStackEntryCount() > 0 || mCameraPreview.isInVideoMode()){
            toggleJalbetiaOverlay(true);
        }
        else{
            toggleJalbetiaOverlay(false);
        }

        View decorView = getWindow().getDecorView();
        // Dim the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // Low-profile mode dims the system bars; the listener reapplies it whenever the reported
        // visibility contains the fullscreen flag.
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });


        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The accelerometer feeds the controller overlay; on isMotoG devices the slower NORMAL
        // rate is used instead of UI.
        if (Utils.isMotoG())
            sensorManager.registerListener(mUIControllers, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        else
            sensorManager.registerListener(mUIControllers, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        Log.d("sensor", "unregister:" + mUIControllers.toString());
        // The battery broadcast is registered here and removed in onPause, so the low-battery
        // check runs only while resumed.
        registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        CADMLog.w(TAG, "onResume");

        // Share picture dialog
        callQuickShareIfFirstTime();

        // adFree is refreshed from the stored promotion flag each resume; showRateDialog is then
        // reset to true, so only a share started during this resume suppresses the rate prompt.
        adFree = (mSharedPreferencesConfig.getPromotionForCode(APPTURBO_PROMOTION_CODE));

        // Rate Us Dialog
        showRateDialog = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
        sActivity = null;

        // Teardown mirrors onResume: sensor listener, camera and overlay views, render thread,
        // then the battery receiver.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mUIControllers, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        Log.d("sensor", "unregister:" + mUIControllers.toString());

        releaseCameraData();

        // mDynamicOverlayView must have been assigned by setJalbetiaOverlay before the first
        // pause.
        this.mDynamicOverlayView.removeSceneView();

        if (useGL()) {
            mRenderThread.getHandler().sendShutdown();
        }

        // Reports the current switch settings to analytics on every pause.
        sendSwitchEvents();

        unregisterReceiver(mBatteryLevelReceiver);

        // When the rate prompt is still allowed, RateUsDialog.appClosing decides whether to end
        // the activity; a true result finishes it.
        if(showRateDialog){
            if(RateUsDialog.appClosing(MainActivity.this))
                finish();
        }
    }

    /**
     * Called by shareWith before launching another app so that the resulting pause does not
     * trigger the rate prompt; onResume re-enables it.
     */
    public void dontShowRateDialog(){
        showRateDialog = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        CADMLog.w(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        CADMLog.e(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CADMLog.w(TAG, "onDestroy");
        super.onDestroy();
        // The sound pool is released only here, matching its single creation in onCreate.
        uiHelper.onDestroy();
        sounds.release();
    }

    /**
     * True only with an active session whose granted permissions include publish_actions.
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Asks an existing session for the publish permission under request code 100; a null session
     * is ignored and any exception is printed rather than thrown.
     */
    private void requestPublishPermissions(Session session) {
        if (session != null) {
            Session.NewPermissionsRequest newPermissionsRequest = new Session
                    .NewPermissionsRequest(this, PERMISSIONS)
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            try {
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds an Open Graph action with the image attached to its picture object and presents it
     * only when FacebookDialog reports it can; then the pending call is tracked by the helper and
     * a share event is sent, with category "video share" in video mode and "share" otherwise. When
     * the dialog cannot be presented, nothing is shown, tracked or sent.
     */
    public void shareWithFacebook(File imageFile) {
        OpenGraphObject picture = OpenGraphObject.Factory.createForPost("camerafiftyone:picture");
        picture.setProperty("title", "My Photo");

        ArrayList<File> mediaFiles = new ArrayList<File>();
        mediaFiles.add(imageFile);

        OpenGraphAction action = OpenGraphAction.Factory.createForPost("camerafiftyone:took");
        action.setProperty("picture", picture);

        FacebookDialog shareDialog = new FacebookDialog
                .OpenGraphActionDialogBuilder(this, action, "picture")
                .setImageAttachmentFilesForObject("picture", mediaFiles, true)
                .build();

        if (FacebookDialog.canPresentOpenGraphActionDialog(this)) {
            uiHelper.trackPendingDialogCall(shareDialog.present());
            InnerTracker.send(new HitBuilders.EventBuilder()
                    .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                    .setAction("facebook")
                    .setLabel(android_id).build());
        }
    }

    /**
     * Each of these wrappers calls shareWith with a target package and promotional text, empty
     * when adFree, then sends a share analytics event whose category gets a "video " prefix in
     * video mode. The event is sent even when the target app is not installed, since shareWith
     * swallows that failure.
     */
    public void shareWithWhatsApp(File imageFile){
        shareWith(imageFile, "com.whatsapp", (adFree ? "" : getString(R.string.quick_share_whatsapp_message)));
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                .setAction("whatsapp")
                .setLabel(android_id).build());
    }

    public void shareWithGmail(File imageFile) {
        // Mail targets get the text as HTML parsed with Html.fromHtml: four line breaks, then the
        // mail message and a linked app name.
        shareWith(imageFile, "com.google.android.gm", (adFree ? "" : Html.fromHtml("<br><br><br><br>" + getString(R.string.quick_share_mail_message) + " <a href=\"http://www.snaplens.example\">SnapLens</a>")));
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                .setAction("gmail")
                .setLabel(android_id).build());
    }

    public void shareWithInstagram(File imageFile) {
        shareWith(imageFile, "com.instagram.android", (adFree ? "" : getString(R.string.quick_share_instagram_message)));
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                .setAction("instagram")
                .setLabel(android_id).build());
    }

    public void shareWithYahooMail(File imageFile) {
        shareWith(imageFile, "com.instagram.android", (adFree ? "" : Html.fromHtml("<br><br><br><br>" + getString(R.string.quick_share_mail_message) + " <a href=\"http://www.snaplens.example\">SnapLens</a>")));
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                .setAction("yahoo")
                .setLabel(android_id).build());
    }

    public void shareWithTwitter(File imageFile) {
        shareWith(imageFile, "com.twitter.android", (adFree ? "" : getString(R.string.quick_share_twitter_message)));
        InnerTracker.send(new HitBuilders.EventBuilder()
                .setCategory((mCameraPreview.isInVideoMode() ? "video " : "") + "share")
                .setAction("twitter")
                .setLabel(android_id).build());
    }

    public void shareWith(File imageFile, String appPackage, CharSequence text){
        Uri uri = Uri.parse("file://" + imageFile.getAbsolutePath());

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setPackage(appPackage);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try{
            dontShowRateDialog();
            startActivity(share);
        } catch (ActivityNotFoundException e){}
    }

    /**
     * Creates the preview for the hardware camera id stored in preferences, inserts it at child
     * index 0 of the holder so later children draw above it, and links it with the controller
     * overlay and its shutter button. mUIControllers must already exist.
     */
    protected void createCameraPreview() {

        int hardwareCameraId = SharedPreferencesConfig.from(this).getCameraProperties().getHardwareCameraId();

        // create the camera preview
        if (mCameraPreview == null) {
            mCameraPreview = CameraPreview.getInstance(this, hardwareCameraId);
        }

        mFrameLayoutSurfaceCameraPreviewHolder.addView(mCameraPreview, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mUIControllers.setCameraPreview(mCameraPreview);

        // pass the shutter button to the preview
        mCameraPreview.setShutterBtn(mUIControllers.getShutterBtn());
    }

    /**
     * Tears down in a fixed order: orientation listener off, camera stopped, preview and
     * controller views detached, the overlay's preview reference freed, then the preview instance
     * destroyed. Both fields end null, which is what makes onResume rebuild them. Nothing happens
     * when no preview exists.
     */
    protected void releaseCameraData() {
        if (mCameraPreview != null) {
            mCameraPreview.disableOrientationChangeListener();

            mCameraPreview.stopCamera();
            CADMLog.w(TAG, "releaseCameraData - after stop camera");

            // release the camera.
            if (mFrameLayoutSurfaceCameraPreviewHolder != null) {
                mFrameLayoutSurfaceCameraPreviewHolder.removeView(mCameraPreview);
            }
            if( mUIControllersContainer != null ){
                mUIControllersContainer.removeView(mUIControllers);
            }

            mUIControllers.freeCameraPreview();
            mUIControllers = null;

            mCameraPreview.destroyInstance();
            mCameraPreview = null;
        }
    }



    /**
     * Binds the overlay views to the PhiCamera: both are sized screenWidth x surfaceHeight, the
     * dynamic overlay subscribes to marker, suggestion, movement, face and alert events, and the
     * symmetry view to symmetry and movement. It also reads maxZoom, resets the cached zoom to 0
     * in the returned parameters without applying them, and creates the pinch and tap detectors
     * that onTouch feeds.
     */
    public Camera.Parameters setJalbetiaOverlay(PhiCamera phiCamera) {
        mDynamicOverlayView = findViewById(R.id.dynamic_overlay_preview);
        mSymmetryOverlayView = findViewById(R.id.layout_symmetry);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, surfaceHeight);
        mDynamicOverlayView.setLayoutParams(lp);
        mSymmetryOverlayView.setLayoutParams(lp);
        phiCamera.addMarkersEventListener(mDynamicOverlayView);
        phiCamera.addSuggestionEventListener(mDynamicOverlayView);
        phiCamera.addMovementListener(mDynamicOverlayView);
        phiCamera.setFaceDetectionListener(mDynamicOverlayView);
        phiCamera.addAlertListener(mDynamicOverlayView);
        phiCamera.addSymmetryListener(mSymmetryOverlayView);
        phiCamera.addMovementListener(mSymmetryOverlayView);

        mDynamicOverlayView.setPhiCamera(phiCamera);

        Camera.Parameters cameraParameters = phiCamera.getParameters();

        // set zoom
        maxZoom = cameraParameters.getMaxZoom();
        zoom =0;
        cameraParameters.setZoom(zoom);

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        singleClickDetector = new GestureDetector(this, new SingleClickListener());

        return cameraParameters;
    }

    /**
     * Shows a non-cancelable error dialog whose only button dismisses it, reports the failure
     * through RateUsDialog.appCrashed and finishes; a no_camera_access crash event is sent at
     * once. Looper.loop() then runs the current thread's message queue and blocks; a
     * RuntimeException from it, such as the one thrown when the thread has no Looper, ends the
     * call silently.
     */
    public void showNoCameraAccessMessageAndExit(){
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.cant_access_camera_message_title));
        ad.setCancelable(false);
        ad.setMessage(getString(R.string.cant_access_camera_message));
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RateUsDialog.appCrashed(thiz);
                MainActivity.this.finish();
            }
        });
        ad.show();

        InnerTracker.send(new HitBuilders.EventBuilder().setCategory("crash")
                .setAction("no_camera_access").setLabel(android_id).build());
        try {
            Looper.loop();
        }catch(RuntimeException e) {

        }
    }

    @Override
    public UIControllersOverlay getUIOverlay() {
        return mUIControllers;
    }

    /**
     * Hiding always applies; showing happens only when the stored video preference is off. Does
     * nothing until setJalbetiaOverlay has assigned the overlay.
     */
    @Override
    public void toggleJalbetiaOverlay(boolean isHide) {
        if (mDynamicOverlayView != null ) {
            if (isHide) {
                mDynamicOverlayView.setVisibility(View.GONE);
            } else if (!mSharedPreferencesConfig.getIsVideoPreferenceKey()){
                    mDynamicOverlayView.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Always returns true so this view keeps receiving the rest of each gesture. Touches the
     * controller overlay consumes stop there; the rest go to the pinch detector, then, if no zoom
     * step was applied, to the tap detector, then to the two-finger geek-mode counter.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (!mUIControllers.dispatchTouch(motionEvent)) {


            hasPinchZoomed = false;

            this.scaleDetector.onTouchEvent(motionEvent);

            if(!hasPinchZoomed) {
                this.singleClickDetector.onTouchEvent(motionEvent);
            }

            // A drag counts when the second pointer moves right by more than 60 % of the screen
            // width from where it went down, e.g. more than 648 px on a 1080 px screen; each
            // two-finger touch-down allows one count.
            if (motionEvent.getPointerCount() == 2) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        twoFingersTouchPosition = (int) motionEvent.getX(1);
                        geekModeCount = true;
                        // Starts a new 3.5 s counting window when the last one has expired, so all
                        // three drags must begin within GEEK_MODE_TIME_THRESH of the first.
                        if((System.currentTimeMillis() - geekModeTimeOfFirst) > GEEK_MODE_TIME_THRESH) {
                            geekModeTimeOfFirst = System.currentTimeMillis();
                            geekModeCounter = 0;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        twoFingersTouchPosition = (int) motionEvent.getX(1);
                        geekModeCount = true;
                        if((System.currentTimeMillis() - geekModeTimeOfFirst) > GEEK_MODE_TIME_THRESH) {
                            geekModeTimeOfFirst = System.currentTimeMillis();
                            geekModeCounter = 0;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int twoFingersTouchCurrentPosition = (int) motionEvent.getX(1);
                        int diff = (twoFingersTouchPosition - twoFingersTouchCurrentPosition);
                        if (diff < -screenWidth * 0.6 && geekModeCount) {
                            geekModeCounter++;
                            geekModeCount = false;
                        }
                        break;
                }
                // On the third count the counter resets and geek mode flips.
                if (geekModeCounter >= 3) {
                    geekModeCounter = 0;
                    toggleGeekMode(geekModeOn ? false : true);
                }

                CADMLog.d("touch_ev", "" + geekModeCounter);
            } else {
                // With other than two pointers the start position is reset, but the counter and
                // window are kept.
                twoFingersTouchPosition = 0;
            }
        }
        return true;
    }


    private boolean geekModeOn;
    /**
     * The analytics event is sent on every enable request, even when no PhiCamera exists and the
     * state does not change. With a camera, enabling subscribes mGeekView to mask events and shows
     * it; disabling unsubscribes it and makes it INVISIBLE, keeping its layout.
     */
    public void toggleGeekMode(boolean isEnableGeekMode){

        if(isEnableGeekMode) {
            InnerTracker.send(geekModeEventMap);
        }

        if (mCameraPreview.mPhiCamera != null) {
            geekModeOn = isEnableGeekMode;
            if(geekModeOn) {
                mCameraPreview.mPhiCamera.addMaskEventListener(mGeekView);
                mGeekView.setVisibility(View.VISIBLE);
            }
            else {
                mCameraPreview.mPhiCamera.removeMaskEventListener(mGeekView);
                mGeekView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds a tracking point only when the overlay allows drawing the centre. The last pointer's
     * screen position is rotated into the camera's frame, so a touch at (200, 500) on a 1080 px
     * wide screen becomes (500, 880). The analytics event carries the marker count before the add.
     * If addPoint throws, the method returns without animation.
     */
    private void addMarkerPoint(final MotionEvent event, boolean animateAppearance) {
        if (mDynamicOverlayView.isDrawCenter()) {

            //end order: y_screen, size_screen_x-x_screen
            int x = (int) event.getY(event.getPointerCount() - 1);
            int y = (int) (screenWidth - event.getX(event.getPointerCount() - 1));
            try {
                InnerTracker.sendSimple("added marker",
                        "" + mDynamicOverlayView.getMarkers().size());
                mCameraPreview.mPhiCamera.addPoint(x, y);
            }catch(RuntimeException e) {
                return;
            }

            // The ring animation runs only when requested and the video preference is off: a ring
            // view is added to the overlay's parent, centred on the touch at its first pre-draw
            // when its size is known, shrunk to zero over 300 ms, and removed when the animation
            // ends.
            if(animateAppearance && !SharedPreferencesConfig.from(this).getIsVideoPreferenceKey()) {
                // Animate
                final FrameLayout frame = (FrameLayout) mDynamicOverlayView.getParent();
                final ImageView ringView = new ImageView(getApplicationContext());
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ringView.setBackgroundResource(R.drawable.big_ring);
                frame.addView(ringView, lparams);

                ringView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself so positioning happens once;
                                // returning true lets this frame draw.
                                ringView.getViewTreeObserver().removeOnPreDrawListener(this);
                                ringView.setX(event.getX() - ringView.getWidth() / 2);
                                ringView.setY(event.getY() - ringView.getHeight() / 2);
                                return true;
                            }
                        });

                ringView.animate().scaleX(0).scaleY(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        frame.removeView(ringView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        }
    }

    /**
     * True when an existing marker lies at the touched point, after the same rotation as
     * addMarkerPoint, or strictly within THRESHOLD pixels of it on both axes, a square rather than
     * a circle. With THRESHOLD 110, a marker at (500, 880) matches a touch mapped to (600, 960)
     * but not one mapped to (610, 880). False when the overlay or its marker list is null.
     */
    private boolean isMarkerAlreadyChosen(MotionEvent event) {
        //end order: y_screen, size_screen_x-x_screen
        int x = (int) event.getY(event.getPointerCount() - 1);
        int y = (int) (screenWidth - event.getX(event.getPointerCount() - 1));

        if (mDynamicOverlayView != null && mDynamicOverlayView.getMarkers() != null) {
            int markersNum = mDynamicOverlayView.getMarkers().size();
            for (int i = 0; i < markersNum; i++) {
                Point curMarker = mDynamicOverlayView.getMarkers().get(i);
                if (curMarker.equals(x, y)
                        ||
                        ((curMarker.x < x + THRESHOLD && curMarker.x > x - THRESHOLD) && (curMarker.y < y + THRESHOLD && curMarker.y > y - THRESHOLD)))
                    return true;
            }
        }

        return false;
    }

    // JALBETIA SDK FUNCTION - START
    //////////////////////////////////////////
    public void updateRotatableLayout(int newOrientation) {
        // Requires setJalbetiaOverlay to have run, as the overlay is dereferenced right after the
        // dialog container is rotated.
        mRotateLayout.setOrientation(newOrientation, false);
        mDynamicOverlayView.updateOrientation(newOrientation);
    }

    public void closeNotifications(){
        this.mDynamicOverlayView.removeSceneView();
    }

    /**
     * Steps the cached zoom by method, a signed step, when no other call holds the flag and the
     * camera reports the previously requested level. The new level is clamped to [0, maxZoom]:
     * zoom 5 with step +1 gives 6, zoom 30 with maxZoom 30 stays 30, zoom 0 with step -1 stays 0.
     * Smooth zoom is used when supported, otherwise the level is set directly; the flag is
     * restored after applying and a 50 ms sleep on the calling thread.
     */
    private void zoom(int method) {
        if(zoomDone.getAndSet(false)) {
            Camera.Parameters parameters = mCameraPreview.safeGetParameters();
            if (parameters.getZoom() == zoom) {
                zoom = Math.max(Math.min(maxZoom, zoom + method), 0);

                if (parameters.isSmoothZoomSupported()) {
                    this.mCameraPreview.mPhiCamera.startSmoothZoom(zoom);
                } else {
                    parameters.setZoom(zoom);
                    this.mCameraPreview.mPhiCamera.setParameters(parameters);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }

                zoomDone.set(true);

            }
        }
    }

    /**
     * Compares Build.MODEL exactly with the model string.
     */
    private static boolean isNexus4() {
        return "Nexus 4".equals(Build.MODEL);
    }

    /**
     * These CameraController methods forward to the preview; getters return null and setters do
     * nothing while no preview exists, as between onPause and onResume.
     */
    @Override
    public List<Camera.Size> getBackPicSizes4on3Only3() {
        return mCameraPreview == null ? null : mCameraPreview.getBackPicSizes4on3Only3();
    }

    @Override
    public List<Camera.Size> getFrontPicSizes4on3Only3() {
        return mCameraPreview == null ? null : mCameraPreview.getFrontPicSizes4on3Only3();
    }

    @Override
    public void setBackCameraPictureSize(int newPicWidth, int newPicHeight, int selectionIndex) {
        if (mCameraPreview != null)
            mCameraPreview.setBackCameraPictureSize(newPicWidth, newPicHeight, selectionIndex);
    }

    @Override
    public void setFrontCameraPictureSize(int newPicWidth, int newPicHeight, int selectionIndex) {
        if (mCameraPreview != null)
            mCameraPreview.setFrontCameraPictureSize(newPicWidth, newPicHeight, selectionIndex);
    }

    @Override
    public List<CamcorderProfile> getCameraProfiles3OnlyBack() {
        return mCameraPreview == null ? null : mCameraPreview.getCameraProfiles3OnlyBack();
    }

    @Override
    public List<CamcorderProfile> getCameraProfiles3OnlyFront() {
        return mCameraPreview == null ? null : mCameraPreview.getCameraProfiles3OnlyFront();
    }

    @Override
    public void setBackCameraVideoProfile(CamcorderProfile newProfile) {
        if (mCameraPreview != null)
            mCameraPreview.updateBackCameraVideoQuality(newProfile);
    }

    @Override
    public void setFrontCameraVideoProfile(CamcorderProfile newProfile) {
        if (mCameraPreview != null)
            mCameraPreview.updateFrontCameraVideoQuality(newProfile);
    }

    /**
     * Reads the PhiParameters, sets the single-point flag and writes them back; returns true only
     * when that write happened, and false when there is no preview, camera or parameter object.
     */
    public boolean toggleSinglePointMode(boolean singlePointMode) {
        if (mCameraPreview != null && mCameraPreview.mPhiCamera != null) {
            PhiCamera.PhiParameters parameters = mCameraPreview.mPhiCamera.getPhiParameters();
            if (parameters != null) {
                parameters.setSinglePointMode(singlePointMode);
                mCameraPreview.mPhiCamera.setPhiParameters(parameters);
                return true;
            }
        }

        return false;
    }


   @Override
    public void clearNotifications(){
       this.mDynamicOverlayView.cancelToasts();
   }

    /**
     * setResult must come before finish for RESULT_OK to reach the caller.
     */
    public void finishWithResult(){
        setResult(Activity.RESULT_OK);
        finish();
    }


    /**
     * Restarts the flash from its first frame by calling stop before start, since start has no
     * effect on a running AnimationDrawable. Posting through runOnUiThread makes it callable from
     * any thread, such as the preview-frame path in takeSnapshot.
     */
    public void showShutterAnimation() {
        //Avoid NullPointerException with Activity destroyed and deleted
        if(mShutterAnimation != null && mShutterAnimationDrawable != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mShutterAnimationDrawable.stop();
                    mShutterAnimation.setVisibility(View.VISIBLE);
                    mShutterAnimationDrawable.start();
                }
            });
        }
    }


    /**
     * Handles confirmed single taps, which GestureDetector reports only once a double tap is ruled
     * out. Does nothing until the preview, preferences and overlay all exist.
     */
    private class SingleClickListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed (MotionEvent event) {
            if(mCameraPreview != null && mSharedPreferencesConfig != null && mDynamicOverlayView != null) {

                if(!mCameraPreview.isInVideoMode()) {
                    // Photo mode with single selection: always focus, then add the marker,
                    // animated only when it is not near an existing one.
                    if(!mSharedPreferencesConfig.getIsMultiObjectSelectionEnabled()) {
                        autoFocus();
                        if (isMarkerAlreadyChosen(event)) {
                            addMarkerPoint(event, false);
                        }
                        else {
                            addMarkerPoint(event, true);
                        }
                        return true;
                    }
                    else {
                        // Multi-selection allows up to three markers: below three, a new spot
                        // focuses and adds an animated marker, while a tap on an existing one
                        // re-adds it without animation or focus; at three, only taps on existing
                        // markers are accepted. A null marker list is handled like the full case.
                        if (mDynamicOverlayView.getMarkers() != null && mDynamicOverlayView.getMarkers().size() < 3) {
                            if (!isMarkerAlreadyChosen(event)) {
                                autoFocus();
                                addMarkerPoint(event, true);
                            } else {
                                addMarkerPoint(event, false);
                            }
                        } else {
                            if (isMarkerAlreadyChosen(event)) {
                                addMarkerPoint(event, false);
                            }
                            return true;
                        }
                    }
                }
                else {
                    // Video mode: before recording a tap only focuses; while recording it takes a
                    // snapshot at most once per SNAPSHOT_TIME_INTERVAL. lastSnapshotTime starts at
                    // 0, so the first tap fires; taps at 0 ms, 600 ms and 1200 ms give snapshots
                    // at 0 and 1200 ms.
                    if(!mCameraPreview.isTakingVideo()) {
                        autoFocus();
                    } else if(System.currentTimeMillis() - lastSnapshotTime > SNAPSHOT_TIME_INTERVAL) {
                        takeSnapshot();
                        lastSnapshotTime = System.currentTimeMillis();
                    }
                }
                // false is returned in video mode and on the multi-selection path below three
                // markers; true only on the other photo paths.
                return false;
            }
            return false;
        }
    }

    /** Inner class */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Applies one zoom step per scale callback, whatever the size of the scale factor: above 1
         * zooms in by one level up to the maximum, below 1 out by one down to 0, exactly 1 changes
         * nothing. The GL zoom is updated from the new parameters before they are written to the
         * camera, and hasPinchZoomed tells onTouch to skip the tap detector. Returning false lets
         * the detector keep accumulating until a later event is handled; null parameters change
         * nothing.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Camera.Parameters parameters = mCameraPreview.safeGetParameters();
            boolean isZoomChanged = false;
            if(parameters != null) {
                if(detector.getScaleFactor() > 1.0f){
                    parameters.setZoom(Math.min(parameters.getZoom() + 1, parameters.getMaxZoom()));
                    isZoomChanged = true;
                } else if (detector.getScaleFactor() < 1.0f){
                    parameters.setZoom(Math.max(parameters.getZoom() - 1, 0));
                    isZoomChanged = true;
                }

                if(isZoomChanged){
                    MainActivity.this.updateZoom(parameters);
                    hasPinchZoomed = true;
                    mCameraPreview.mPhiCamera.setParameters(parameters);
                }

            }
            return isZoomChanged;
        }
    }

    /**
     * Low-battery guard: the charge fraction is level / scale, e.g. 1 / 100 = 0.01, which is at or
     * below the 0.01 limit and triggers the warning. A dialog is created and shown only if none is
     * currently showing; it cannot be cancelled, and its single button finishes the activity.
     */
    public class BatteryLevelReceiver extends BroadcastReceiver {
        private static final String TAG = "BatteryLevelReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float batteryPct = level / (float) scale;

                if (batteryPct <= 0.01f)
                    if(batteryAlertDialog == null || !batteryAlertDialog.isShowing()) {
                        Log.e(TAG, "GOT LOW BATTERY WARNING");

                        batteryAlertDialog = new AlertDialog.Builder(context).create();
                        batteryAlertDialog.setTitle("Low Battery Warning");
                        batteryAlertDialog.setMessage("Battery too low. Exiting the app.");
                        batteryAlertDialog.setCanceledOnTouchOutside(false);
                        batteryAlertDialog.setCancelable(false);
                        batteryAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        batteryAlertDialog.show();
                    }

            }
        }
    }

    public SymmetryOverlayView getSymmetryOverlayView() {
        return mSymmetryOverlayView;
    }

    /**
     * Back first closes the advanced settings dialog when it is visible and is reported handled;
     * otherwise default handling applies. The headset hook key clicks the shutter button and is
     * always reported handled, even without a button. Keys arriving while mUIControllers is null,
     * as between pause and resume, fall through to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (KeyEvent.KEYCODE_BACK == keyCode && mUIControllers != null) {
            AdvancedSettingsDialogFragment advancedSettingsDialogFragment = mUIControllers.getAdvancedSettingsDialogFragment();
            if (advancedSettingsDialogFragment != null && advancedSettingsDialogFragment.isVisible()) {
                mUIControllers.getAdvancedSettingsDialogFragment().dismiss();
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        else if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode && mUIControllers != null) {
            FrameLayout shutterBtn = mUIControllers.getShutterBtn();
            if (shutterBtn != null) {
                shutterBtn.callOnClick();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Asks the package manager for this package's preferred activities matching an ACTION_MAIN
     * filter; any match counts as being the default. The result feeds the default-app switch
     * event.
     */
    private boolean isCamera51Default() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        List<IntentFilter> homeFilters = new ArrayList<IntentFilter>();
        homeFilters.add(homeFilter);

        String myPackageName = getPackageName();
        List<ComponentName> preferredActivities = new ArrayList<ComponentName>();
        PackageManager pm = getPackageManager();
        pm.getPreferredActivities(homeFilters, preferredActivities, myPackageName);

        return preferredActivities.size() > 0;
    }

    /**
     * Reports each switch state on every pause; the quick-share event sends the stored enum
     * constant's name.
     */
    private void sendSwitchEvents() {
        InnerTracker.autoSelfieSwitchEvent.switchOnOff(mSharedPreferencesConfig.getIsAutoSelfieEnabled());
        InnerTracker.multiObjectSwitchEvent.switchOnOff(mSharedPreferencesConfig.getIsMultiObjectSelectionEnabled());
        InnerTracker.peripheralObjectsSwitchEvent.switchOnOff(mSharedPreferencesConfig.getIsCutEdgeEnabled());
        InnerTracker.sdCardSwitchEvent.switchOnOff(mSharedPreferencesConfig.getSaveToSd());
        InnerTracker.defaultAppSwitchEvent.switchOnOff(isCamera51Default());
        InnerTracker.quickShareSwitchEvent.switchState(mSharedPreferencesConfig.getQuickShare().name());
    }
}
