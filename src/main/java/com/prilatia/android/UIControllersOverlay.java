/*
 * Overlays the camera screen's controls on a CameraPreview: it inflates and sizes the control
 * layout around a 3:4 preview area and routes taps, long presses, exposure-slider moves and
 * accelerometer readings to the preview, the activity and fragment menus. Preview callbacks for
 * flash mode, recording, camera availability and new media flow back into the views.
 * setCameraPreview must come first, since it registers the listeners and inflates the views that
 * most other methods use unchecked. Saved camera properties (video mode, camera id, scene mode,
 * grid mode) are shared by several handlers, and mCameraOptionsBarState, set when bar animations
 * end, lets dispatchTouch close an open bar.
 */
package com.prilatia.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.data.model.local.CameraProperties;
import com.prilatia.android.ui.dialogfragment.AdvancedSettingsDialogFragment;
import com.prilatia.android.ui.dialogfragment.PictureSizeMenuDialogFragment;
import com.prilatia.android.ui.dialogfragment.QuickShareDialogFregment;
import com.prilatia.android.ui.dialogfragment.RefreshGalleryProgressDialogFragment;
import com.prilatia.android.ui.dialogfragment.VideoQualityMenuDialogFragment;
import com.prilatia.android.utils.CADMLog;
import com.prilatia.android.utils.InnerTracker;
import com.prilatia.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overlay with the camera screen's controls
 */
public class UIControllersOverlay extends FrameLayout implements SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener,
        CameraPreview.VideoStateCallback, CameraPreview.CameraParamsUpdatesListener, CameraPreview.CameraAvailabilityListener, CameraPreview.OnNewMediaData {

    protected static final String TAG = UIControllersOverlay.class.getSimpleName();

    /**
     * Duration in milliseconds of the photo/video icon switch in switchToPictureMode and
     * switchToVideoMode; all six animators in each switch share it, so the glow fade and both
     * scale changes finish together.
     */
    private static final long      VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION = 300;
    /**
     * Scale of the icon for the inactive mode, the active one staying at 1.0; initializeViews
     * applies it without animation when restoring the saved mode, and the switch methods animate
     * between it and 1.0.
     */
    private static final float     VIDEO_CAMERA_ICONS_TOGGLE_SCALE              = 0.75f;

    private TextView               mVideoTimer;
    public RelativeLayout          mLayout;
    /**
     * Holds the ExifInterface orientation constant chosen by onSensorChanged and returned by
     * getOrientation. It starts at 0, which equals none of the four constants the sensor branches
     * compare against, so the first reading that falls in a branch always takes it.
     */
    private int                    mOrientation;
    /**
     * This stays -1 until the first orientation is detected.
     */
    private int                    mDegrees                                     = -1;
    /** mDegrees before the current change: getRotateAnimation measures its start angle from it. */
    private int                    mPreviousDegrees                             = -1;
    /**
     * Set by setCameraPreview and cleared by freeCameraPreview. Most handlers dereference it
     * without a null check, so they rely on a preview being set.
     */
    private CameraPreview          mCameraPreview;

    private ImageView              mCameraBtn, mVideoBtn, mAppGalleryBtn, mCameraSwitch,
            mSettingsBtn, mFlash, mExposure, mCameraGlow, mVideoGlow, mGrid, mHdr, mQuickShareButton, mSettingsAdvanced;
    private View                   mThumbAnimView, mCounterAnimView, mImageSuggestion,
            mViewCutEdgeLeft, mViewCutEdgeTop, mViewCutEdgeRight, mViewCutEdgeBottom;
    private AnimationDrawable      mThumbAnimDrawable, mCounterAnimDrawable;

    private View                   view;
    private View                   mImageThumb, mImageCounter;
    private RelativeLayout         thumbsLayout, counterLayout;
    private ObjectAnimator         mGlowAnimation;
    private Timer                  mVideoTimerTask;
    /**
     * Written on the UI thread when recording starts and stops and read on the Timer thread in
     * UpdateTimerTask.run; volatile makes the stop visible there, so a tick already running skips
     * posting new text.
     */
    private volatile boolean       mTimerTaskIsCancelled;
    /**
     * Holds one of the three CAMERA_OPTIONS_BAR_STATE values. It is set in animation callbacks and
     * in dispatchTouch and read by dispatchTouch, so it lags the visuals: while a bar is still
     * fading in, it keeps the previous state.
     */
    private volatile int           mCameraOptionsBarState;

    /**
     * CLOSED means neither bar is open, BASIC is set when the settings bar finishes fading in, and
     * EXPOSURE when the exposure bar does; closing the settings bar sets CLOSED at the end of its
     * fade.
     */
    final private static int       CAMERA_OPTIONS_BAR_STATE_CLOSED              = 0;
    final private static int       CAMERA_OPTIONS_BAR_STATE_BASIC               = 1;
    final private static int       CAMERA_OPTIONS_BAR_STATE_EXPOSURE            = 2;

    private LinearLayout           mPanelLayout, mActionbarLayout, mSettingsBar, mExposureWrap, mExposureBar, mGridWrap, mHdrWrap;
    private FrameLayout            mShutterBtn;

    private Button                 mDeviceGalleryBtn;
    public static boolean          animatingTakenPicture                        = false;
    /**
     * Passed to every menu fragment's newInstance call.
     */
    private View                   mAnchor;

    private Activity               mActivity;
    private SharedPreferencesConfig mSharedPrefsConfig;

    private View                   mExposureLabel1, mExposureLabel2;

    /**
     * Last progress the user dragged the exposure slider to; onStopTrackingTouch snaps the slider
     * from this value, not from the slider's current progress.
     */
    private int                    mExposureProgress;

    /**
     * The first call to startSuggestionArrowAnimation only sets this to true; the arrow animates
     * from the second call on.
     */
    private boolean                mSuggestionFiredAlready                        = false;

    /**
     * Channel and file stored by showQuickShareButton and used by quickShare when the button is
     * tapped; they stay set after the button fades out.
     */
    private SharedPreferencesConfig.QuickShareChannel quickShareChannel;
    private File                    quickShareFile;
    /**
     * Counts quick share fade cycles that have started and not yet finished fading out;
     * dispatchTouch hit-tests the button only while it is above zero.
     */
    private AtomicInteger           mQuickShareButtonCounter                      = new AtomicInteger(0);

    /**
     * Set by the preview's availability callbacks. onClick ignores every tap while it is false;
     * onLongClick does not consult it.
     */
    private boolean                 cameraAvailable                              = true;

    /**
     * Result of updateHDRSupport; it also decides whether HDR greys out flash and exposure.
     */
    private boolean                 hdrSupported                                 = false;
    /**
     * Scene mode loaded from saved camera properties in initializeViews and changed by the HDR
     * button. setSceneMode always calls equalsIgnoreCase on it, and
     * updateFlashAndExposureButtonsForHdr does so when HDR is supported, so it must be non-null
     * before they run.
     */
    private String                  mSceneMode;
    /**
     * Set when the gallery is tapped before the preview's media scan completes; newMediaAvailable
     * clears it and opens the gallery then.
     */
    private boolean                 galleryPending                               = false;
    /**
     * Set while controls are being hidden for recording and read by
     * hideControllersAnimationListener in both of its callbacks.
     */
    private boolean                 hideInVideo                                  = false;

    /**
     * Added to every target angle in onSensorChanged: 90 on tablets, 0 otherwise. On a tablet,
     * upright gives 90, upside down 270 and the left-bottom pose 360.
     */
    private int                     tabletOrientationCompensation;

    public FrameLayout getShutterBtn() {
        return mShutterBtn;
    }

    @Override
    public void onCameraUnavailable() {
        cameraAvailable = false;
    }

    @Override
    public void onCameraAvailable() {
        cameraAvailable = true;
    }

    /**
     * Takes an Activity rather than a plain Context because window metrics, fragment transactions
     * and runOnUiThread go through it, and several paths cast it to MainActivity. Nothing is
     * inflated here; that waits for setCameraPreview.
     */
    public UIControllersOverlay(Activity context, AttributeSet attrs) {
        super(context);
        mActivity = context;
        mSharedPrefsConfig = SharedPreferencesConfig.from(mActivity);
        tabletOrientationCompensation = Utils.isTablet(context) ? 90 : 0;
    }

    /**
     * The listener registrations come first, then the camera check, then init, which inflates the
     * views only on the first call, and last the video state listener. When mPhiCamera is null the
     * activity is asked to show its no-access message, and init still runs afterwards. A null
     * argument only stores null.
     */
    public void setCameraPreview(CameraPreview cameraPreview) {
        mCameraPreview = cameraPreview;

        if (mCameraPreview != null) {
            mCameraPreview.setCameraAvailabilityListener(this);
            mCameraPreview.setNewMediaDataListener(this);
            if (mCameraPreview.mPhiCamera == null) {
                ((MainActivity)mActivity).showNoCameraAccessMessageAndExit();
            }
            init();
            mCameraPreview.setVideoStateListener(this);
        }
    }

    /**
     * Drops the reference only; handlers that use the preview need setCameraPreview again before
     * they run.
     */
    public void freeCameraPreview() {
        mCameraPreview = null;
    }

    /**
     * Inflates layout_ui_controllers into this overlay on the first call only, guarded by the view
     * field, and then binds every child view. The calling thread is blocked for 300 ms before that
     * first inflation, and an interrupt only ends the wait early.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.view == null) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            // With a root and attachToRoot true, inflate returns the root, so view refers to this
            // overlay itself, and the findViewById calls that follow search the inflated children.
            this.view = inflater.inflate(R.layout.layout_ui_controllers, this, true);
            initializeViews(view);
        }
    }

    /**
     * Sizes the layout from the display: the preview area is width × 4/3 and the control panel
     * gets the rest. Example on 1080×1920: surfaceHeight = (1080/3)*4 = 1440, panelHeight = 1920 −
     * 1440 = 480, so a 1080×480 panel is translated down by 1440 to sit under the preview. It then
     * binds views and listeners and restores mode, scene and grid state from saved properties.
     */
    private void initializeViews(View view) {

        mLayout = view.findViewById(R.id.sliding_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Integer division happens before the multiply, so a width not divisible by 3 rounds down:
        // 1081 gives 360 * 4 = 1440.
        int surfaceHeight = (width / 3) * 4;

        int panelHeight = height - surfaceHeight;

        RelativeLayout.LayoutParams paramsPanelLayout = new RelativeLayout.LayoutParams(width, panelHeight);
        mLayout.setLayoutParams(paramsPanelLayout);

        mLayout.setTranslationY(surfaceHeight);

        // Paired with removeCameraParamsUpdatesListener in onDetachedFromWindow.
        mCameraPreview.addCameraParamsUpdatesListener(this);

        RelativeLayout panel = view.findViewById(R.id.panel);
        LinearLayout.LayoutParams paramsPanel = new LinearLayout.LayoutParams(width, panelHeight);
        panel.setLayoutParams(paramsPanel);

        thumbsLayout = findViewById(R.id.thumbs_layout);
        // height − panelHeight equals surfaceHeight, so the thumbnail, counter, suggestion and
        // quick share layers all cover exactly the preview area. One params object is shared by
        // the thumbs and counter layouts.
        RelativeLayout.LayoutParams paramsThumbsLayout = new RelativeLayout.LayoutParams(width, height - panelHeight);
        thumbsLayout.setLayoutParams(paramsThumbsLayout);
        counterLayout = findViewById(R.id.counter_layout);
        counterLayout.setLayoutParams(paramsThumbsLayout);

        RelativeLayout layoutSuggestion = findViewById(R.id.layout_suggestion);
        RelativeLayout.LayoutParams paramsImageSuggestion = new RelativeLayout.LayoutParams(width, height - panelHeight);
        layoutSuggestion.setLayoutParams(paramsImageSuggestion);

        RelativeLayout layoutQuickShare = findViewById(R.id.layout_quick_share);
        RelativeLayout.LayoutParams paramsQuickShare = new RelativeLayout.LayoutParams(width, height - panelHeight);
        layoutQuickShare.setLayoutParams(paramsQuickShare);

        //set the original position
        mImageSuggestion = findViewById(R.id.image_suggestion);

        // The arrow's laid-out position is only known at the first draw, so this listener records
        // it then and removes itself so it runs once. startSuggestionArrowAnimation resets the
        // arrow to this spot on each run; before the first draw the stored values are 0.
        mImageSuggestion.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                //remove the observer
                mImageSuggestion.getViewTreeObserver().removeOnPreDrawListener(this);
                //get original position
                mImageSuggestionOriginalX = mImageSuggestion.getX();
                mImageSuggestionOriginalY = mImageSuggestion.getY();
                return true;
            }
        });

        RelativeLayout layoutObjectOnEdge = findViewById(R.id.layout_object_on_edge);
        // Changes the existing params object in place; it takes effect at the next layout pass
        // rather than through setLayoutParams.
        layoutObjectOnEdge.getLayoutParams().height = surfaceHeight;

        mViewCutEdgeLeft = findViewById(R.id.image_object_on_edge_left);
        mViewCutEdgeTop = findViewById(R.id.image_object_on_edge_top);
        mViewCutEdgeRight = findViewById(R.id.image_object_on_edge_right);
        mViewCutEdgeBottom = findViewById(R.id.image_object_on_edge_bottom);

        mImageThumb = findViewById(R.id.imageThumb);
        mThumbAnimView = findViewById(R.id.viewThumbAnim);
        // The cast requires the layout to give this view an AnimationDrawable background, which
        // showThumbs restarts each time. The counter view that follows works the same way for
        // showCounter.
        mThumbAnimDrawable = (AnimationDrawable) mThumbAnimView.getBackground();

        mImageCounter = findViewById(R.id.imageCounter);
        mCounterAnimView = findViewById(R.id.viewCounterAnim);
        mCounterAnimDrawable = (AnimationDrawable) mCounterAnimView.getBackground();

        mPanelLayout = findViewById(R.id.panelLayout);
        mActionbarLayout = findViewById(R.id.actionbar);

        //clear out the anim for this view so that it is hidden until actually used
        mActionbarLayout.setAlpha(0f);

        mShutterBtn = findViewById(R.id.shutter);
        // A tap calls triggerShutter(false) through onClick and a long press calls
        // triggerShutter(true) through onLongClick.
        mShutterBtn.setOnClickListener(this);
        mShutterBtn.setOnLongClickListener(this);

        mVideoTimer = findViewById(R.id.video_timer);

        mCameraGlow = findViewById(R.id.camera_glow);
        mVideoGlow = findViewById(R.id.video_glow);

        mCameraBtn = findViewById(R.id.camera);
        mCameraBtn.setOnClickListener(this);

        mVideoBtn = findViewById(R.id.video);
        mVideoBtn.setOnClickListener(this);

        mCameraSwitch = findViewById(R.id.camera_toggle);
        // The switch icon depends on mode and camera: photo mode on CAMERA_FACING_BACK shows
        // ic_flip_selfie_cam, video mode on CAMERA_FACING_BACK shows ic_flip_selfie_vid, and any
        // other stored id shows ic_flip. The same mapping is repeated in onClick and in both
        // switch methods.
        int hardwareCameraId = mSharedPrefsConfig.getCameraProperties().getHardwareCameraId();
        if (!mSharedPrefsConfig.getIsVideoPreferenceKey() && hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_cam);
        } else if (mSharedPrefsConfig.getIsVideoPreferenceKey() && hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_vid);
        } else
            mCameraSwitch.setImageResource(R.drawable.ic_flip);
        mCameraSwitch.setOnClickListener(this);

        mAnchor = findViewById(R.id.anchor);

        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(this);

        // Reset on inflation so dispatchTouch starts with no bar considered open.
        mCameraOptionsBarState = CAMERA_OPTIONS_BAR_STATE_CLOSED;
        mSettingsBar = findViewById(R.id.settings_bar);
        //clear out the anim for this view so that it is hidden until actually used
        mSettingsBar.setAlpha(0f);
        // A tap on the bar's own background closes it through the settings_bar case in onClick.
        mSettingsBar.setOnClickListener(this);
        mFlash = findViewById(R.id.flash);
        mFlash.setOnClickListener(this);

        mExposure = findViewById(R.id.exp);
        mExposureWrap = findViewById(R.id.exp_wrap);
        mExposure.setOnClickListener(this);

        mExposureBar = findViewById(R.id.exposure_bar);
        SeekBar exposureSelector = findViewById(R.id.exposure_selector);
        exposureSelector.setOnSeekBarChangeListener(this);
        // Seeds the stored progress from the slider's layout value, so a touch that ends without a
        // drag snaps from where the slider stands.
        mExposureProgress = exposureSelector.getProgress();
        mExposureLabel1 = findViewById(R.id.exposure_label_1);
        mExposureLabel2 = findViewById(R.id.exposure_label_2);

        mGrid = findViewById(R.id.grid);
        mGridWrap = findViewById(R.id.grid_wrap);
        mGrid.setOnClickListener(this);

        mHdr = findViewById(R.id.hdr);
        mHdrWrap = findViewById(R.id.hdr_wrap);
        mHdr.setOnClickListener(this);

        mSettingsAdvanced = findViewById(R.id.settings_advanced);
        mSettingsAdvanced.setOnClickListener(this);

        mDeviceGalleryBtn = findViewById(R.id.gallery_btn);
        mAppGalleryBtn = findViewById(R.id.gallery);
        mAppGalleryBtn.setOnClickListener(this);

        mQuickShareButton = findViewById(R.id.quick_share_button);
        mQuickShareButton.setOnClickListener(this);

        RelativeLayout topPart = findViewById(R.id.top_part);
        topPart.setLayoutParams(new RelativeLayout.LayoutParams(width, surfaceHeight));
        // Touches on the preview area go to the activity's own OnTouchListener, so the activity
        // must be a MainActivity.
        topPart.setOnTouchListener((MainActivity)mActivity);

        // Restores the saved mode without animation: video mode shrinks the camera icon, lights
        // the video glow, shows the grid row and hides exposure; photo mode does the reverse and
        // clears any grid background. The preview switch is called with false here, while user
        // taps pass true.
        if (mSharedPrefsConfig.getIsVideoPreferenceKey()) {
            mCameraBtn.setScaleX(VIDEO_CAMERA_ICONS_TOGGLE_SCALE);
            mCameraBtn.setScaleY(VIDEO_CAMERA_ICONS_TOGGLE_SCALE);
            mVideoBtn.setScaleX(1.0f);
            mVideoBtn.setScaleY(1.0f);
            mCameraGlow.setAlpha(0f);
            mVideoGlow.setAlpha(1.0f);
            mCameraPreview.switchToVideo(false);
            mExposureWrap.setVisibility(GONE);
            mGridWrap.setVisibility(VISIBLE);
        } else {
            mCameraBtn.setScaleX(1.0f);
            mCameraBtn.setScaleY(1.0f);
            mVideoBtn.setScaleX(VIDEO_CAMERA_ICONS_TOGGLE_SCALE);
            mVideoBtn.setScaleY(VIDEO_CAMERA_ICONS_TOGGLE_SCALE);
            mCameraGlow.setAlpha(1.0f);
            mVideoGlow.setAlpha(0f);
            mCameraPreview.switchToCamera(false);
            mExposureWrap.setVisibility(VISIBLE);
            mGridWrap.setVisibility(GONE);
            hideGridAndChangeButtonResource();
        }

        CameraProperties cameraProperties = mSharedPrefsConfig.getCameraProperties();
                // Must be loaded before updateFlashAndExposureButtonsForHdr and setSceneMode, both
                // of which dereference it.
                mSceneMode = cameraProperties.getSceneMode();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraProperties.getHardwareCameraId(), info);
        ((MainActivity)mActivity).mDynamicOverlayView.setFlipImage(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Runs before the HDR greying because that check reads hdrSupported.
        updateHDRSupport();

        // A saved HDR scene greys out flash and exposure where HDR applies.
        updateFlashAndExposureButtonsForHdr();

        setSceneMode();
        setGridMode();
    }

    /**
     * HDR counts as supported only on API 17 or later, when the camera is not front facing and the
     * preview is not in video mode, and then only if the preview's scene mode list contains
     * SCENE_MODE_HDR; a null list counts as unsupported. The HDR row is shown or hidden to match,
     * so the views must already be inflated.
     */
    public void updateHDRSupport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && (mCameraPreview == null
                || mCameraPreview.mPhiCamera == null || !mCameraPreview.mPhiCamera.isFacingFront())
                && (mCameraPreview == null || !mCameraPreview.isInVideoMode())) {
            List<String> sceneModes = mCameraPreview.getSupportedSceneModes();
            hdrSupported = sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_HDR);
        } else {
            hdrSupported = false;
        }

        mHdrWrap.setVisibility(hdrSupported ? VISIBLE : GONE);
    }

    /**
     * Returns quietly before inflation. Otherwise it posts to the UI thread, so it can be called
     * from any thread, and plays two 264 ms steps: the thumbnail fades in while growing to 1.5×,
     * then fades out and is reset to 1× when that fade ends. The frame animation is stopped before
     * starting so it replays from its first frame.
     */
    public void showThumbs() {
        if (mImageThumb == null || mThumbAnimView == null || mThumbAnimDrawable == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                mImageThumb.setScaleX(1.0f);
                mImageThumb.setScaleY(1.0f);
                mImageThumb.setAlpha(0.0f);
                mImageThumb
                        .animate()
                        .setDuration(THUMB_ANIMATION_DURATION)
                        .alpha(1.0f)
                        .scaleX(1.5f)
                        .scaleY(1.5f)
                        .setListener(new Animator.AnimatorListener() {
                            public final void onAnimationStart(Animator animation) {
                            }

                            public final void onAnimationRepeat(Animator animation) {
                            }

                            public final void onAnimationEnd(Animator animation) {
                                // This second animate() call replaces the first step's listener on
                                // the view's shared animator, so the outer onAnimationEnd does not
                                // fire again when the fade-out ends.
                                mImageThumb.animate().setDuration(THUMB_ANIMATION_DURATION)
                                        .alpha(0.0f)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override public void onAnimationStart(Animator animation) {}
                                            @Override public void onAnimationRepeat(Animator animation) {}
                                            @Override public void onAnimationEnd(Animator animation) {
                                                mImageThumb.setScaleX(1.0f);
                                                mImageThumb.setScaleY(1.0f);
                                            }
                                            @Override public void onAnimationCancel(Animator animation) {}
                                        });
                            }

                            public void onAnimationCancel(Animator animation) {
                            }
                        });
                mThumbAnimDrawable.stop();
                mThumbAnimView.setVisibility(View.VISIBLE);
                mThumbAnimDrawable.start();
            }
        });
    }

    /**
     * Plays a two-step countdown on the UI thread: the "two" image starts opaque and over 1000 ms
     * fades to half alpha while growing to 6×, then resets to 1×, switches to the "one" image and
     * repeats. The caller's listener gets only onAnimationEnd, after the second step, so the
     * countdown lasts about 2000 ms. Each step's animator is put into the wrapper, which therefore
     * holds the step currently running; a cancel in either step hides the image.
     */
    public void showCounter(final Animator.AnimatorListener animatorListener, final ViewPropertyAnimatorWrapper viewPropertyAnimatorWrapper) {
        if (mImageCounter == null || mCounterAnimView == null || mCounterAnimDrawable == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            public final void run() {
                mImageCounter.setScaleX(1.0f);
                mImageCounter.setScaleY(1.0f);
                mImageCounter.setAlpha(1.0f);
                ((ImageView)mImageCounter).setImageResource(R.drawable.two);
                viewPropertyAnimatorWrapper.setViewPropertyAnimator(mImageCounter
                        .animate()
                        .setDuration(COUNTER_ANIMATION_DURATION)
                        .alpha(0.5f)
                        .scaleX(COUNTER_END_SCALE)
                        .scaleY(COUNTER_END_SCALE)
                        .setListener(new Animator.AnimatorListener() {
                            public final void onAnimationStart(Animator animation) {
                            }

                            public final void onAnimationRepeat(Animator animation) {
                            }

                            public final void onAnimationEnd(Animator animation) {
                                mImageCounter.setScaleX(1.0f);
                                mImageCounter.setScaleY(1.0f);
                                ((ImageView)mImageCounter).setImageResource(R.drawable.one);
                                viewPropertyAnimatorWrapper.setViewPropertyAnimator(mImageCounter.animate()
                                        .setDuration(COUNTER_ANIMATION_DURATION)
                                        .alpha(0.5f)
                                        .scaleX(COUNTER_END_SCALE)
                                        .scaleY(COUNTER_END_SCALE)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override public void onAnimationStart(Animator animation) {
                                                // Restores full alpha because the first step ended
                                                // at half.
                                                mImageCounter.setAlpha(1.0f);
                                            }
                                            @Override public void onAnimationRepeat(Animator animation) {}
                                            @Override public void onAnimationEnd(Animator animation) {
                                                mImageCounter.setAlpha(0.0f);
                                                // Only the end of the second step reaches the
                                                // caller, after the image is hidden.
                                                animatorListener.onAnimationEnd(animation);
                                            }
                                            @Override public void onAnimationCancel(Animator animation) {
                                                mImageCounter.setAlpha(0.0f);
                                            }
                                        }));
                            }

                            public void onAnimationCancel(Animator animation) {
                                mImageCounter.setAlpha(0.0f);
                            }
                        }));
                mCounterAnimDrawable.stop();
                mCounterAnimView.setVisibility(View.VISIBLE);
                mCounterAnimDrawable.start();
            }
        });
    }

    /**
     * The duration of each of the two thumbnail animation steps in showThumbs.
     */
    private static final long THUMB_ANIMATION_DURATION            = 264;
    /**
     * Length in milliseconds of each of the two countdown steps in showCounter.
     */
    private static final long COUNTER_ANIMATION_DURATION          = 1000;

    /**
     * Scale each countdown digit grows to during its step, starting from 1×.
     */
    private static final float COUNTER_END_SCALE                  = 6.0f;

    /**
     * Fragment tags for the menus. Every show method looks up TAG_DIALOG_ADVANCED_SETTINGS and
     * removes that fragment, so opening any menu takes the advanced settings panel off screen in
     * the same transaction.
     */
    private static final String TAG_DIALOG_ADVANCED_SETTINGS      = "tag_dialog_advanced_settings";
    private static final String TAG_DIALOG_PICTURE_SIZE_MENU      = "tag_dialog_picture_size_menu";
    private static final String TAG_DIALOG_VIDEO_QUALITY_MENU     = "tag_dialog_video_quality_menu";
    private static final String TAG_DIALOG_QUICK_SHARE_SETTINGS   = "tag_dialog_quick_share_settings";
    private static final String TAG_DIALOG_REFRESH_GALLERY        = "tag_dialog_refresh_gallery";

    /**
     * Top-left position of the suggestion arrow, recorded by the pre-draw listener in
     * initializeViews.
     */
    private float mImageSuggestionOriginalX, mImageSuggestionOriginalY;

    /**
     * Converts the direction from the origin to the new point into a clockwise angle with 0
     * pointing up, as View.setRotation uses on a y-down screen. atan2 gives −180..180 from the +x
     * axis; adding 90 moves zero to up, and negatives wrap by 360. Examples: a point to the right
     * gives 0 + 90 = 90, a point above gives −90 + 90 = 0, a point to the left gives 180 + 90 =
     * 270.
     */
    private static double getAngle(float xOrigin, float yOrigin, float newX, float newY) {
        float x = newX - xOrigin;
        float y = newY - yOrigin;
        double angle = Math.atan2(y, x) * 180 / Math.PI;
        angle += 90;
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Inverse of getAngle: 0° gives (cX, cY − radius), straight up, and 90° gives (cX + radius,
     * cY). Both coordinates are truncated to whole numbers before being returned as floats.
     */
    private static float[] getPointOnCircle(final float cX, final float cY, final float angle, final float radius) {
        final double radianAngle = angle * Math.PI / 180;
        return new float[]{(int) (cX + radius * Math.sin(radianAngle)), (int) (cY - radius * Math.cos(radianAngle))};
    }

    /**
     * The first call only arms the flag. Later calls reset the arrow to its recorded position at
     * full alpha, rotate it to point from its centre toward (sugX, sugY), then move it for 800 ms
     * in that direction while fading it out. The path is measured from the recorded top-left
     * corner, not the centre.
     */
    public void startSuggestionArrowAnimation(final int sugX, final int sugY) {
        if (mSuggestionFiredAlready == false) {
            mSuggestionFiredAlready = true;
        } else if (mImageSuggestion != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageSuggestion.setAlpha(1.0f);
                    mImageSuggestion.setX(mImageSuggestionOriginalX);
                    mImageSuggestion.setY(mImageSuggestionOriginalY);
                    // Width and height are halved with integer division before being added.
                    final float arrX = mImageSuggestionOriginalX + mImageSuggestion.getWidth() / 2;
                    final float arrY = mImageSuggestionOriginalY + mImageSuggestion.getHeight() / 2;
                    float angleDegrees = (float) getAngle(arrX, arrY, sugX, sugY);
                    mImageSuggestion.setRotation(angleDegrees);
                    // The distance is 400 divided by the screen density: 200 px at density 2.0,
                    // 100 px at 4.0.
                    float arrowDistance = 400 / getResources().getDisplayMetrics().density;
                    float[] point = getPointOnCircle(mImageSuggestionOriginalX, mImageSuggestionOriginalY, angleDegrees, arrowDistance);
                    mImageSuggestion.animate().alpha(0.0f).x(point[0]).y(point[1]).setDuration(800);
                }
            });
        }
    }

    /**
     * Hides the four edge markers through alpha, leaving their size and visibility flags
     * unchanged. Before inflation it does nothing.
     */
    public void clearAllObjectOnEdge() {
        if (mViewCutEdgeLeft == null || mViewCutEdgeTop == null || mViewCutEdgeRight == null || mViewCutEdgeBottom == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewCutEdgeTop.setAlpha(0f);
                mViewCutEdgeBottom.setAlpha(0f);
                mViewCutEdgeRight.setAlpha(0f);
                mViewCutEdgeLeft.setAlpha(0f);
            }
        });
    }

    /**
     * The cut-edge setting is read fresh from preferences on each call; when it is off, or before
     * inflation, all markers are cleared instead. Otherwise every marker is hidden first and each
     * line then shows one. The list is read later on the UI thread, so its contents at that time
     * are what is drawn.
     */
    public void showObjectOnEdge(final List<float[]> objectsOnEdge) {
        if (mViewCutEdgeLeft == null || mViewCutEdgeTop == null || mViewCutEdgeRight == null || mViewCutEdgeBottom == null
                || !SharedPreferencesConfig.from(mActivity).getIsCutEdgeEnabled()) {
            clearAllObjectOnEdge();
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewCutEdgeTop.setAlpha(0f);
                mViewCutEdgeBottom.setAlpha(0f);
                mViewCutEdgeRight.setAlpha(0f);
                mViewCutEdgeLeft.setAlpha(0f);
                for (float[] line : objectsOnEdge) {
                    // Each line is four numbers mapped as y1 = line[0], y2 = line[2], with x
                    // mirrored from the right edge: x1 = width − line[3], x2 = width − line[1].
                    // Example with width 1080 and line {0, 100, 0, 400}: x1 = 680, x2 = 980, y1 =
                    // y2 = 0, so the top marker appears at x 680 with width 300.
                    final float x1 = getWidth() - line[3];
                    final float y1 = line[0];
                    final float x2 = getWidth() - line[1];
                    final float y2 = line[2];
                    // Branches are tried in order: both y at 0 is top, equal nonzero y is bottom,
                    // equal x below 10 is left, any other equal x is right, and a line matching
                    // none is ignored. Each marker is a single view, so a later line on the same
                    // edge overwrites an earlier one.
                    if (y1 == 0 && y2 == 0) {
                        //top
                        mViewCutEdgeTop.setAlpha(1f);
                        mViewCutEdgeTop.setX(x1);
                        ViewGroup.LayoutParams paramsTop = mViewCutEdgeTop.getLayoutParams();
                        paramsTop.width = (int) (x2 - x1);
                        mViewCutEdgeTop.setLayoutParams(paramsTop);
                    } else if (y1 == y2) {
                        //bottom
                        mViewCutEdgeBottom.setAlpha(1f);
                        mViewCutEdgeBottom.setX(x1);
                        ViewGroup.LayoutParams paramsBottom = mViewCutEdgeBottom.getLayoutParams();
                        paramsBottom.width = (int) (x2 - x1);
                        mViewCutEdgeBottom.setLayoutParams(paramsBottom);
                    } else if (x1 == x2 && x1 < 10 && x2 < 10) {
                        //left
                        mViewCutEdgeLeft.setAlpha(1f);
                        mViewCutEdgeLeft.setY(y1);
                        ViewGroup.LayoutParams paramsLeft = mViewCutEdgeLeft.getLayoutParams();
                        paramsLeft.height = (int) (y2 - y1);
                        mViewCutEdgeLeft.setLayoutParams(paramsLeft);
                    } else if (x1 == x2) {
                        //right
                        mViewCutEdgeRight.setAlpha(1f);
                        mViewCutEdgeRight.setY(y1);
                        ViewGroup.LayoutParams paramsRight = mViewCutEdgeRight.getLayoutParams();
                        paramsRight.height = (int) (y2 - y1);
                        mViewCutEdgeRight.setLayoutParams(paramsRight);
                    }
                }
            }
        });
    }

    /**
     * Builds a 250 ms rotation about the view's centre, from mPreviousDegrees to toDegrees, taking
     * the short way round. When the gap exceeds 180°, 360 is subtracted from the target, or added
     * when the target is 0. So 0→270 becomes 0→-90, and 270→0 becomes 270→360. fillAfter keeps the
     * end angle drawn after the animation stops. Being a view animation, it turns only the drawing,
     * not the view's touch area.
     */
    private RotateAnimation getRotateAnimation(float toDegrees) {
        RotateAnimation result;
        float compensation = 0;

        // Before the first reading mPreviousDegrees is −1, so a first target of 270 differs by 271
        // and becomes −90, animating −1 → −90; a first target of 0 differs by 1 and animates −1 →
        // 0.
        if (Math.abs(mPreviousDegrees - toDegrees) > 180) {
            compensation = 360;
        }

        // always wrap CCW if we're rotating to the 0 position
        if (toDegrees == 0) {
            compensation = -compensation;
        }

        result = new RotateAnimation(mPreviousDegrees, toDegrees - compensation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        result.setDuration(250);
        result.setFillAfter(true);

        return result;
    }

    /**
     * Applies the same target adjustment as getRotateAnimation, but returns the number for
     * property animators. Example: mPreviousDegrees 90 and target 300 differ by 210, so it returns
     * -60.
     */
    private float getToDegreesUpdated(float toDegrees) {
        float compensation = 0;

        if (Math.abs(mPreviousDegrees - toDegrees) > 180) {
            compensation = 360;
        }

        // always wrap CCW if we're rotating to the 0 position
        if (toDegrees == 0) {
            compensation = -compensation;
        }

        // Used for mFlash, which is turned by animating its rotation property; that animation
        // starts from the view's current rotation rather than from mPreviousDegrees.
        return toDegrees - compensation;
    }

    /**
     * Attached to the camera button's 5 ms fade in toggleControllersOnVideoRecording(false). Start
     * fades the switch, settings button and bar; end makes them and the camera button invisible
     * and unclickable and clears the panel background. A view's animate() returns the same
     * animator and its listener stays set, so later camera button fades reach this listener too;
     * the hideInVideo checks keep them from hiding anything once showing has been requested.
     */
    Animator.AnimatorListener hideControllersAnimationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (hideInVideo) {
                mCameraSwitch.animate().alpha(0f).setDuration(5);
                mSettingsBtn.animate().alpha(0f).setDuration(5);
                mSettingsBar.animate().alpha(0f).setDuration(5);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (hideInVideo) {
                mCameraSwitch.setVisibility(View.INVISIBLE);
                mCameraSwitch.setClickable(false);
                mCameraBtn.setVisibility(View.INVISIBLE);
                mCameraBtn.setClickable(false);
                mSettingsBtn.setVisibility(View.INVISIBLE);
                mSettingsBtn.setClickable(false);
                mSettingsBar.setVisibility(View.INVISIBLE);
                mSettingsBar.setClickable(false);
                mPanelLayout.setBackgroundResource(android.R.color.transparent);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /** Toggles actionbar visibility depending on actionbar's state */
    private void toggleActionBarVisibility() {
        // if actionbar is not present, show it; else hide it

        if (mActionbarLayout.getAlpha() > 0f) { //is already visible
            // Any alpha above 0, even partway through a fade, counts as visible. The hide listener
            // makes the bar invisible and disables the device gallery button when the fade ends;
            // the show listener does the reverse as the fade starts so the fade can be seen.
            mActionbarLayout.animate().alpha(0f).setDuration(200).setListener(mAnimationHideActionBar);
        } else {
            mActionbarLayout.animate().alpha(1f).setDuration(200).setListener(mAnimationShowActionBar);
        }

    }

    /**
     * Called from mAnimationShowControllers. Showing fades the video button, switch and shutter in
     * over 200 ms and restores the glow for the saved mode, also calling switchToVideo(false) in
     * video mode and swapping the exposure and grid rows; hiding fades those views and both glows
     * out. The camera button's alpha is not touched in either branch.
     */
    private void animateButtons(boolean needToShow) {
        if (needToShow) {
            mVideoBtn.animate().alpha(1f).setDuration(200);
            mCameraSwitch.animate().alpha(1f).setDuration(200);
            mShutterBtn.animate().alpha(1f).setDuration(200);
            if (mSharedPrefsConfig.getIsVideoPreferenceKey()) {
                mCameraGlow.animate().alpha(0f).setDuration(200);
                mVideoGlow.animate().alpha(1f).setDuration(200);
                mCameraPreview.switchToVideo(false);
                mExposureWrap.setVisibility(GONE);
                mGridWrap.setVisibility(VISIBLE);
            } else {
                mCameraGlow.animate().alpha(1f).setDuration(200);
                mVideoGlow.animate().alpha(0f).setDuration(200);
                mExposureWrap.setVisibility(VISIBLE);
                mGridWrap.setVisibility(GONE);
            }
        } else {
            mVideoBtn.animate().alpha(0f).setDuration(200);
            mCameraSwitch.animate().alpha(0f).setDuration(200);
            mShutterBtn.animate().alpha(0f).setDuration(200);
            mCameraGlow.animate().alpha(0f).setDuration(200);
            mVideoGlow.animate().alpha(0f).setDuration(200);
        }

    }

    /**
     * Sets visibility at once, without animation; INVISIBLE keeps the views' layout space so the
     * panel does not reflow.
     */
    private void toggleControllersVisibility(boolean needToShow) {
        if (needToShow) {
            mCameraBtn.setVisibility(View.VISIBLE);
            mVideoBtn.setVisibility(View.VISIBLE);
            mCameraSwitch.setVisibility(View.VISIBLE);
            mShutterBtn.setVisibility(View.VISIBLE);
            mCameraGlow.setVisibility(View.VISIBLE);
            mVideoGlow.setVisibility(View.VISIBLE);
        } else {
            mCameraBtn.setVisibility(View.INVISIBLE);
            mVideoBtn.setVisibility(View.INVISIBLE);
            mCameraSwitch.setVisibility(View.INVISIBLE);
            mShutterBtn.setVisibility(View.INVISIBLE);
            mCameraGlow.setVisibility(View.INVISIBLE);
            mVideoGlow.setVisibility(View.INVISIBLE);
        }
    }

    //basically disabling the flash making it greyed out
    private void disableFlashAndExposureButtons() {
        // Alpha 0.3 is the greyed look; the same value marks the flash as unavailable in
        // enableFlashAndExposureButtons.
        mExposure.setEnabled(false);
        mExposure.setAlpha(0.3f);

        mFlash.setEnabled(false);
        mFlash.setAlpha(0.3f);
    }

    // Greyed while HDR applies and is on.
    private void updateFlashAndExposureButtonsForHdr() {
        // hdrSupported is checked first, so with HDR unsupported mSceneMode is not dereferenced
        // here.
        if (hdrSupported && mSceneMode.equalsIgnoreCase(Camera.Parameters.SCENE_MODE_HDR)) {
            disableFlashAndExposureButtons();
        } else {
            enableFlashAndExposureButtons();
        }
    }

    //enabling the flash icon and displaying it on the screen
    private void enableFlashAndExposureButtons() {
        // Exposure is always re-enabled. The flash stays greyed when the stored hardware id equals
        // CAMERA_FACING_FRONT, so leaving HDR on a front camera keeps it unavailable.
        mExposure.setEnabled(true);
        mExposure.setAlpha(1f);
        int hardwareCameraId = mSharedPrefsConfig.getCameraProperties().getHardwareCameraId();
        if (hardwareCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mFlash.setEnabled(true);
            mFlash.setAlpha(1f);
        } else {
            mFlash.setEnabled(false);
            mFlash.setAlpha(0.3f);
        }
    }

    /**
     * Only picks the HDR icon from the saved scene mode; camera parameters are not changed here.
     */
    private void setSceneMode() {
        if (mSceneMode.equalsIgnoreCase(Camera.Parameters.SCENE_MODE_HDR)) {
            mHdr.setImageResource(R.drawable.mn_hdr);
        } else {
            mHdr.setImageResource(R.drawable.mn_hdr_off);
        }
    }

    /**
     * Used by toggleActionBarVisibility. The device gallery button is disabled once the fade ends,
     * together with the bar becoming invisible, so the hidden button takes no taps.
     */
    Animator.AnimatorListener mAnimationHideActionBar = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mActionbarLayout.setVisibility(View.INVISIBLE);
            mDeviceGalleryBtn.setEnabled(false);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Makes the bar visible and enables the device gallery button as the fade starts, so the
     * fade-in can be seen.
     */
    Animator.AnimatorListener mAnimationShowActionBar = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            mActionbarLayout.setVisibility(View.VISIBLE);
            mDeviceGalleryBtn.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Makes the main controls invisible once a fade ends, through
     * toggleControllersVisibility(false).
     */
    Animator.AnimatorListener mAnimationHideControllers = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            toggleControllersVisibility(false);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Makes the controls visible before animateButtons fades them in, since alpha changes on an
     * invisible view would not show.
     */
    Animator.AnimatorListener mAnimationShowControllers = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            toggleControllersVisibility(true);
            animateButtons(true);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Set by showRefreshGalleryDialog; dismissRefreshGalleryDialog dereferences it, so a show must
     * come first.
     */
    private RefreshGalleryProgressDialogFragment mRefreshGalleryProgressDialogFragment;

    /**
     * Closes the activity's notifications, removes the advanced settings panel and adds a progress
     * fragment into rotatable_dialog_container, recording the transaction on the back stack so
     * Back undoes it. Any exception is only logged.
     */
    public void showRefreshGalleryDialog() {
        try {
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).closeNotifications();
            }
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            Fragment prev = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG_ADVANCED_SETTINGS);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            mRefreshGalleryProgressDialogFragment = RefreshGalleryProgressDialogFragment.newInstance(mAnchor);
            ft.add(R.id.rotatable_dialog_container, mRefreshGalleryProgressDialogFragment, TAG_DIALOG_REFRESH_GALLERY);
            ft.commit();
        } catch (Exception e) {
            CADMLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Only a visible fragment is dismissed; one not yet shown or already gone is left alone.
     */
    public void dismissRefreshGalleryDialog() {
        if (mRefreshGalleryProgressDialogFragment.isVisible()) {
            mRefreshGalleryProgressDialogFragment.dismiss();
        }
    }

    private AdvancedSettingsDialogFragment mAdvancedSettingsDialogFragment;

    /**
     * Opens the advanced settings panel in the dialog container, replacing any fragment already
     * under its tag, and records it on the back stack with no name. The new fragment is kept for
     * getAdvancedSettingsDialogFragment and for dispatchTouch. Exceptions are only logged.
     */
    public void showAdvancedSettingsMenu() {
        try {
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).closeNotifications();
            }
            // A menu's pending popBackStack runs first, so the panel it pops is not removed again
            // in this transaction (popping that would bring it back).
            mActivity.getFragmentManager().executePendingTransactions();
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            Fragment prev = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG_ADVANCED_SETTINGS);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            mAdvancedSettingsDialogFragment = AdvancedSettingsDialogFragment.newInstance(mCameraPreview.getFrontCameraMPList(), mCameraPreview.getBackCameraMPList(), mAnchor);
            ft.add(R.id.rotatable_dialog_container, mAdvancedSettingsDialogFragment, TAG_DIALOG_ADVANCED_SETTINGS);
            ft.commit();
        } catch (Exception e) {
            CADMLog.e(TAG, e.getMessage());
        }
    }

    public AdvancedSettingsDialogFragment getAdvancedSettingsDialogFragment() {
        return mAdvancedSettingsDialogFragment;
    }

    /**
     * Swaps the advanced settings panel for the picture size menu in one transaction. The back
     * stack entry is named TAG_DIALOG_PICTURE_SIZE_MENU, and popping it reverses both steps, so
     * Back brings the advanced panel back.
     */
    public void showPictureSizeMenu(String title) {
        try {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            Fragment prev = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG_ADVANCED_SETTINGS);
            if (prev != null) {
                ft.remove(prev);
            }
            PictureSizeMenuDialogFragment newFragment = PictureSizeMenuDialogFragment.newInstance(
                    mCameraPreview.getFrontCameraMPList(),
                    mCameraPreview.getBackCameraMPList(),
                    mAnchor, title);
            ft.add(R.id.rotatable_dialog_container, newFragment, TAG_DIALOG_PICTURE_SIZE_MENU);
            ft.addToBackStack(TAG_DIALOG_PICTURE_SIZE_MENU);
            ft.commit();
        } catch (Exception e) {
            CADMLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Same swap as the picture size menu, but the back stack entry has no name.
     */
    public void showVideoQualityMenu(String title) {
        try {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            Fragment prev = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG_ADVANCED_SETTINGS);
            if (prev != null) {
                ft.remove(prev);
            }
            VideoQualityMenuDialogFragment newFragment = VideoQualityMenuDialogFragment.newInstance(mAnchor, title);
            ft.add(R.id.rotatable_dialog_container, newFragment, TAG_DIALOG_VIDEO_QUALITY_MENU);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            CADMLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Same swap for the quick share settings, passing this overlay and both flags to the fragment;
     * the back stack entry is named after its tag.
     */
    public void showQuickShareMenu(boolean returnToSettings, boolean firstTime) {
        try {
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            Fragment prev = mActivity.getFragmentManager().findFragmentByTag(TAG_DIALOG_ADVANCED_SETTINGS);
            if (prev != null) {
                ft.remove(prev);
            }
            QuickShareDialogFregment newFragment = QuickShareDialogFregment.newInstance(this, returnToSettings, firstTime);
            ft.add(R.id.rotatable_dialog_container, newFragment, TAG_DIALOG_QUICK_SHARE_SETTINGS);
            ft.addToBackStack(TAG_DIALOG_QUICK_SHARE_SETTINGS);
            ft.commit();
        } catch (Exception e) {
            CADMLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Requires a MainActivity. When the preview's scan is done it finds the newest image or video,
     * checks it can still be opened for reading, and falls back to the images collection when it
     * cannot; the URI is then opened in a viewer without history. While the scan is still running
     * it shows the progress fragment and sets galleryPending, so newMediaAvailable retries.
     */
    private void openGallery() {
        ((MainActivity) mActivity).dontShowRateDialog();
        if (mCameraPreview.isScanCompleted()) {
            Uri uri = null;
            Media media = getLatestMedia();
            if (media != null)
                uri = media.uri;
            if (uri != null) {
                CADMLog.d(TAG, "found most recent uri: " + uri);
                try {
                    // A missing file makes openFileDescriptor throw FileNotFoundException, an
                    // IOException, so both a null result and that exception drop the URI.
                    ParcelFileDescriptor pfd = mActivity.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd == null) {
                        CADMLog.d(TAG, "uri no longer exists (1): " + uri);
                        uri = null;
                    }
                    if (pfd != null)
                        pfd.close();
                } catch (IOException e) {
                    CADMLog.d(TAG, "uri no longer exists (2): " + uri);
                    uri = null;
                }
            }
            if (uri == null)
                uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // This action is tried first; if no activity handles it, ACTION_VIEW on the same URI
            // is tried, and if that also fails nothing opens. Whether or not a viewer opens, the
            // tracking event is sent.
            Intent intent = new Intent("com.android.camera.action.REVIEW", uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // open in a common image viewer
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
            InnerTracker.sendSimple("button clicked", "go to gallery");
        } else {
            showRefreshGalleryDialog();
            galleryPending = true;
        }
    }

    /**
     * Dispatches taps by view id. While cameraAvailable is false every tap, the shutter included,
     * is dropped; ids not listed do nothing.
     */
    @Override
    public void onClick(View view) {
        if (cameraAvailable) {
            switch (view.getId()) {
                case R.id.shutter:
                    mCameraPreview.triggerShutter(false);
                    break;
                case R.id.exp:
                    showExposureBar();
                    break;
                case R.id.camera_toggle:
                    // switchCamera returns the new hardware id; an id matching neither facing
                    // constant leaves the icon unchanged.
                    int hardwareCameraId = mCameraPreview.switchCamera();
                    if (mActivity instanceof UiController) {
                        ((UiController) mActivity).clearNotifications();
                    }
                    if (hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK && !mCameraPreview.isInVideoMode()) {
                        mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_cam);
                    } else if (hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_vid);
                    } else if (hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCameraSwitch.setImageResource(R.drawable.ic_flip);
                    }
                    // Flash greying is re-evaluated for the new camera. Exposure is re-enabled at
                    // the same time, unless HDR applies to the new camera and is on.
                    updateFlashAndExposureButtonsForHdr();
                    break;
                case R.id.settings:
                    // open settings
                    mSettingsBtn.animate().alpha(0f).setDuration(200);
                    // The bar fades in over 400 ms after 100 ms, and the state becomes BASIC only
                    // when that ends, so dispatchTouch does not treat a tap during the fade as
                    // outside an open bar. The start delay and listener set here stay on the bar's
                    // shared animator for later animate() calls on it until replaced.
                    mSettingsBar.animate().alpha(1f).setDuration(400).setStartDelay(100).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mSettingsBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mSettingsBar.setClickable(true);
                            mCameraOptionsBarState = CAMERA_OPTIONS_BAR_STATE_BASIC;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    });
                    break;
                case R.id.settings_bar:
                    closeSettingsBar();
                    break;
                case R.id.flash:
                    // Video and photo use separate flash toggles on the preview.
                    if (mCameraPreview.isInVideoMode()) mCameraPreview.toggleFlashModeVideo();
                    else
                        mCameraPreview.toggleFlashMode();
                    break;
                case R.id.grid:
                    toggleGridIcon();
                    break;
                case R.id.camera:
                    switchToPictureMode();
                    break;
                case R.id.video:
                    switchToVideoMode();
                    break;
                case R.id.gallery:
                    openGallery();
                    break;
                case R.id.hdr:
                    // Reads the camera's live parameters and flips only between SCENE_MODE_AUTO
                    // and SCENE_MODE_HDR. Example: live mode auto becomes hdr, the icon turns on,
                    // flash and exposure are greyed, and the new mode is applied, kept in
                    // mSceneMode and saved. Any other live mode, or null parameters, changes
                    // nothing and saves nothing.
                    CameraProperties cameraPropertiesHdr = mSharedPrefsConfig.getCameraProperties();
                    String scene_mode = null;
                    Camera.Parameters params = mCameraPreview.safeGetParameters();
                    if (params != null) {
                        if (Camera.Parameters.SCENE_MODE_AUTO.equals(params.getSceneMode())) {
                            scene_mode = Camera.Parameters.SCENE_MODE_HDR;
                            mHdr.setImageResource(R.drawable.mn_hdr);
                            disableFlashAndExposureButtons();

                            // updateZoom receives the parameters before they are applied to the
                            // camera.
                            params.setSceneMode(scene_mode);
                            ((MainActivity) mActivity).updateZoom(params);
                            mCameraPreview.mPhiCamera.setParameters(params);
                        } else if (Camera.Parameters.SCENE_MODE_HDR.equals(params.getSceneMode())) {
                            scene_mode = Camera.Parameters.SCENE_MODE_AUTO;
                            mHdr.setImageResource(R.drawable.mn_hdr_off);
                            enableFlashAndExposureButtons();

                            params.setSceneMode(scene_mode);
                            ((MainActivity) mActivity).updateZoom(params);
                            mCameraPreview.mPhiCamera.setParameters(params);
                        }

                        if (cameraPropertiesHdr != null && scene_mode != null) {
                            cameraPropertiesHdr.setSceneMode(scene_mode);
                            mSceneMode = scene_mode;
                            mSharedPrefsConfig.setCameraProperties(cameraPropertiesHdr);

                        }
                    }

                    break;
                case R.id.quick_share_button:
                    quickShare();
                    break;
                case R.id.settings_advanced:
                    // The panel opens before the settings bar closes, and the activity's
                    // toggleJalbetiaOverlay(true) is called last.
                    showAdvancedSettingsMenu();
                    closeSettingsBar();
                    ((MainActivity) mActivity).toggleJalbetiaOverlay(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the channel and file for quickShare, shows the channel's icon, then fades it in over
     * 100 ms, waits 3000 ms and fades it out over 1000 ms. The counter rises before the fade-in
     * and falls only when the fade-out ends, so dispatchTouch accepts taps for the whole cycle,
     * even while the icon is fading.
     */
    public void showQuickShareButton(SharedPreferencesConfig.QuickShareChannel quickShareChannel, File file) {
        this.quickShareChannel = quickShareChannel;
        this.quickShareFile = file;
        mQuickShareButton.setBackgroundResource(quickShareChannel.colorIcon);
        // counts pending show animations so touches reach the button while it is visible
        mQuickShareButtonCounter.incrementAndGet();
        // setStartDelay(0) is needed because the view's shared animator keeps the 3000 ms delay
        // set for the previous fade-out.
        mQuickShareButton.animate().setStartDelay(0).setDuration(100).alpha(1.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mQuickShareButton.animate().setStartDelay(3000).alpha(0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mQuickShareButtonCounter.decrementAndGet();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();

    }

    /**
     * Does nothing for the NONE channel or without a file; each listed channel hands the file to
     * its share method on the activity, which must be a MainActivity.
     */
    private void quickShare() {
        if (quickShareChannel != SharedPreferencesConfig.QuickShareChannel.NONE && quickShareFile != null) {
            switch (quickShareChannel) {
                case INSTAGRAM:
                    ((MainActivity) mActivity).shareWithInstagram(quickShareFile);
                    break;
                case FACEBOOK:
                    ((MainActivity) mActivity).shareWithFacebook(quickShareFile);
                    break;
                case WAHTSAPP:
                    ((MainActivity) mActivity).shareWithWhatsApp(quickShareFile);
                    break;
                case GMAIL:
                    ((MainActivity) mActivity).shareWithGmail(quickShareFile);
                    break;
                case TWITTER:
                    ((MainActivity) mActivity).shareWithTwitter(quickShareFile);
                    break;
            }
        }
    }

    /**
     * Only the shutter handles a long press, shooting with triggerShutter(true); returning true
     * consumes the press so onClick does not fire for it. This path is not gated by
     * cameraAvailable.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.shutter:
                mCameraPreview.triggerShutter(true);
                handled = true;
                break;

            default:
                break;
        }
        return handled;
    }

    /**
     * Animates both icons together for 300 ms, the camera icon growing and lighting and the video
     * icon shrinking and dimming. The animators start from fixed values, so a call while already
     * in photo mode makes the icons jump first. The preview switches with true, HDR support is
     * recomputed, exposure replaces the grid row, and the grid background is cleared.
     */
    public void switchToPictureMode() {
        Animator cameraGlowAnim = ObjectAnimator.ofFloat(mCameraGlow, "alpha", 0f, 1f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator cameraScaleXAnim = ObjectAnimator.ofFloat(mCameraBtn, "scaleX", VIDEO_CAMERA_ICONS_TOGGLE_SCALE, 1.0f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator cameraScaleYAnim = ObjectAnimator.ofFloat(mCameraBtn, "scaleY", VIDEO_CAMERA_ICONS_TOGGLE_SCALE, 1.0f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        AnimatorSet cameraBtnSet = new AnimatorSet();
        cameraBtnSet.playTogether(cameraGlowAnim, cameraScaleXAnim, cameraScaleYAnim);

        Animator videoGlowAnim = ObjectAnimator.ofFloat(mVideoGlow, "alpha", 1f, 0f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator videoScaleXAnim = ObjectAnimator.ofFloat(mVideoBtn, "scaleX", 1.0f, VIDEO_CAMERA_ICONS_TOGGLE_SCALE).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator videoScaleYAnim = ObjectAnimator.ofFloat(mVideoBtn, "scaleY", 1.0f, VIDEO_CAMERA_ICONS_TOGGLE_SCALE).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        AnimatorSet videoBtnSet = new AnimatorSet();
        videoBtnSet.playTogether(videoGlowAnim, videoScaleXAnim, videoScaleYAnim);

        AnimatorSet switchAnim = new AnimatorSet();
        switchAnim.playTogether(cameraBtnSet, videoBtnSet);
        switchAnim.start();

        int hardwareCameraId = mSharedPrefsConfig.getCameraProperties().getHardwareCameraId();

        if (hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_cam);
        } else {
            mCameraSwitch.setImageResource(R.drawable.ic_flip);
        }

        mCameraPreview.switchToCamera(true);
        updateHDRSupport();

        mExposureWrap.setVisibility(VISIBLE);
        mGridWrap.setVisibility(GONE);
        // When HDR is unsupported the flash and exposure buttons keep the state they had, which
        // video mode left enabled.
        if (hdrSupported) {
            mHdrWrap.setVisibility(VISIBLE);
            if (mSceneMode.equalsIgnoreCase(Camera.Parameters.SCENE_MODE_HDR)) {
                disableFlashAndExposureButtons();
            } else {
                enableFlashAndExposureButtons();
            }
        }

        ((MainActivity)mActivity).updateLayoutsSize(false);
        ((MainActivity)mActivity).toggleJalbetiaOverlay(false);

        hideGridAndChangeButtonResource();
    }

    /**
     * Mirrors switchToPictureMode: edge markers are cleared first, and the video icon grows and
     * lights while the camera icon shrinks. HDR and exposure rows are hidden and flash and
     * exposure re-enabled, since HDR greying applies only in photo mode. setGridMode then restores
     * the saved grid overlay.
     */
    public void switchToVideoMode() {
        clearAllObjectOnEdge();

        Animator cameraGlowAnim = ObjectAnimator.ofFloat(mCameraGlow, "alpha", 1f, 0f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator cameraScaleXAnim = ObjectAnimator.ofFloat(mCameraBtn, "scaleX", 1f, VIDEO_CAMERA_ICONS_TOGGLE_SCALE).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator cameraScaleYAnim = ObjectAnimator.ofFloat(mCameraBtn, "scaleY", 1f, VIDEO_CAMERA_ICONS_TOGGLE_SCALE).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        AnimatorSet cameraBtnSet = new AnimatorSet();
        cameraBtnSet.playTogether(cameraGlowAnim, cameraScaleXAnim, cameraScaleYAnim);

        Animator videoGlowAnim = ObjectAnimator.ofFloat(mVideoGlow, "alpha", 0f, 1f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator videoScaleXAnim = ObjectAnimator.ofFloat(mVideoBtn, "scaleX", VIDEO_CAMERA_ICONS_TOGGLE_SCALE, 1f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        Animator videoScaleYAnim = ObjectAnimator.ofFloat(mVideoBtn, "scaleY", VIDEO_CAMERA_ICONS_TOGGLE_SCALE, 1f).setDuration(VIDEO_CAMERA_ICONS_TOGGLE_ANIMATION_DURATION);
        AnimatorSet videoBtnSet = new AnimatorSet();
        videoBtnSet.playTogether(videoGlowAnim, videoScaleXAnim, videoScaleYAnim);

        AnimatorSet switchAnim = new AnimatorSet();
        switchAnim.playTogether(cameraBtnSet, videoBtnSet);
        switchAnim.start();

        int hardwareCameraId = mSharedPrefsConfig.getCameraProperties().getHardwareCameraId();

        if (hardwareCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCameraSwitch.setImageResource(R.drawable.ic_flip_selfie_vid);
        } else {
            mCameraSwitch.setImageResource(R.drawable.ic_flip);
        }

        mCameraPreview.switchToVideo(true);

        mExposureWrap.setVisibility(GONE);
        mHdrWrap.setVisibility(GONE);
        enableFlashAndExposureButtons();
        mGridWrap.setVisibility(VISIBLE);

        ((MainActivity) mActivity).updateLayoutsSize(true);
        ((MainActivity)mActivity).toggleJalbetiaOverlay(true);

        setGridMode();
    }

    /**
     * Returns the most recent image or video in external storage, or null if there is none.
     */
    private Media getLatestMedia(boolean video) {
        long id = -1;
        Media media = null;
        Uri baseUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The limit query parameter asks the provider for one row; the sort puts the newest
        // DATE_TAKEN first and breaks ties by higher _ID. Images are limited to JPEG.
        Uri query = baseUri.buildUpon().appendQueryParameter("limit", "1").build();
        String[] projection = video ?
                new String[]{
                        MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN} :
                new String[]{
                        MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION};
        String selection = video ?
                "" :
                MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'";

        String order = video ?
                MediaStore.Video.Media.DATE_TAKEN + " DESC," + MediaStore.Video.Media._ID + " DESC" :
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC," + MediaStore.Images.ImageColumns._ID + " DESC";
        Cursor cursor = null;

        try {
            cursor = mActivity.getContentResolver().query(query, projection, selection, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes follow the projection: 0 is _ID, 1 is DATE_TAKEN and 2, for
                // images only, is ORIENTATION; videos get orientation 0.
                id = cursor.getLong(0);
                long date = cursor.getLong(1);
                int orientation = video ? 0 : cursor.getInt(2);
                Uri uri = ContentUris.withAppendedId(baseUri, id);
                CADMLog.d(TAG, "found most recent uri for " + (video ? "video" : "images") + ": " + uri);
                media = new Media(id, video, uri, date, orientation);
            }
        } finally {
            // The cursor is closed even when reading it throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return media;
    }

    /**
     * Queries both collections and returns whichever is newer by date; the result is null only
     * when neither has a match.
     */
    private Media getLatestMedia() {
        Media image_media = getLatestMedia(false);
        Media video_media = getLatestMedia(true);
        Media media = null;
        if (image_media != null && video_media == null) {
            CADMLog.d(TAG, "only found images");
            media = image_media;
        } else if (image_media == null && video_media != null) {
            CADMLog.d(TAG, "only found videos");
            media = video_media;
        } else if (image_media != null)    // know image_media & video_media are both not null
        {
            CADMLog.d(TAG, "found images and videos");
            CADMLog.d(TAG, "latest image date: " + image_media.date);
            CADMLog.d(TAG, "latest video date: " + video_media.date);
            media = image_media.date >= video_media.date ? image_media : video_media; // image wins on a tie
            CADMLog.d(TAG, "latest " + (media == image_media ? "image" : "video") + " is newer");
        }

        return media;
    }

    /**
     * Runs on the Timer's thread once per second. Each recording gets a new task, so seconds
     * starts at 0. Example after 3725 ticks: minutes 62, secondsInMinute 5, hours 1, minutesInHour
     * 2, shown as 01:02:05. The text is posted to the UI thread because views may only be changed
     * there, and the context is cast to Activity for that.
     */
    private class UpdateTimerTask extends TimerTask {
        long seconds;

        @Override
        public void run() {
            ++seconds;
            final int minutes = (int) (seconds / 60);
            final int secondsInMinute = (int) (seconds % 60);
            final int hours = minutes / 60;
            final int minutesInHour = minutes % 60;

            Context context = getContext();
            if (context != null && !mTimerTaskIsCancelled) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoTimer.setText(String.format("%02d:%02d:%02d", hours, minutesInHour, secondsInMinute));

                    }
                });
            }
        }
    }

    /**
     * Starts an 800 ms glow pulse that reverses endlessly until onVideoStopRecording cancels it,
     * switches the shutter to its recording look, and makes the gallery, video and camera buttons
     * unclickable. The timer text is reset to 00:00:00 and a new Timer is created for this
     * recording; the controls are hidden last.
     */
    @Override
    public final void onVideoStartRecording() {
        mVideoGlow.setImageResource(R.drawable.ic_vid_glow_rec);
        mGlowAnimation = ObjectAnimator.ofFloat(mVideoGlow, "alpha", 1f, 0f);
        mGlowAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mGlowAnimation.setRepeatMode(ValueAnimator.REVERSE);
        mGlowAnimation.setDuration(800);
        mGlowAnimation.start();
        mShutterBtn.setBackgroundResource(R.drawable.ic_trigger_rec);

        mAppGalleryBtn.setImageDrawable(null);
        mAppGalleryBtn.setClickable(false);
        //disabling video and camera button
        mVideoBtn.setClickable(false);
        mCameraBtn.setClickable(false);
        mVideoTimer.setText("00:00:00");
        mVideoTimer.setVisibility(View.VISIBLE);

        mTimerTaskIsCancelled = false;
        mVideoTimerTask = new Timer();
        // The first tick runs after a second and shows 00:00:01. It then advances once per second
        // at a fixed rate on the Timer's own thread.
        mVideoTimerTask.scheduleAtFixedRate(new UpdateTimerTask(), 1000, 1000);
        toggleControllersOnVideoRecording(false);
    }

    /**
     * toggleControllersOnVideoRecording(true) runs before the recording cleanup, so the controls
     * return even when no glow animation was started.
     */
    @Override
    public void onVideoStopRecording() {
        toggleControllersOnVideoRecording(true);
        // Everything inside this block, including stopping the timer and making the gallery, video
        // and camera buttons clickable again, runs once for each recording started, whether or not
        // the glow animation still runs (with animations removed it has already ended).
        if (null != mGlowAnimation) {
            mGlowAnimation.cancel();

            //disabling the task of video timer
            mGlowAnimation = null;
            mTimerTaskIsCancelled = true;
            // Timer.cancel stops any further ticks; the flag set just before covers a tick that is
            // already running.
            mVideoTimerTask.cancel();
            mVideoTimerTask = null;

            mVideoGlow.setAlpha(1f);
            mVideoTimer.setText("");
            mVideoTimer.setVisibility(View.INVISIBLE);
            mAppGalleryBtn.setImageResource(R.drawable.ic_gallery);
            mAppGalleryBtn.setClickable(true);

            mVideoBtn.setClickable(true);
            mCameraBtn.setClickable(true);
        }

        // The glow and shutter images are restored outside the block, on every stop call.
        Resources resources = getResources();
        if (resources != null) {
            mVideoGlow.setImageDrawable(resources.getDrawable(R.drawable.ic_vid_glow));
            mShutterBtn.setBackgroundResource(R.drawable.ic_trigger);
        }
    }

    //method to convert density independent pixel in pixel
    private float pxFromDp(float dp) {
        // Example: 24 dp at density 2.0 is 48 px.
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    //shows the controllers again or hides them while recording video
    public void toggleControllersOnVideoRecording(boolean isShow) {

        // Showing clears hideInVideo, makes the switch, camera button and settings controls
        // visible and clickable at once, and fades them to full alpha in 5 ms. Hiding sets
        // hideInVideo and starts only the camera button's 5 ms fade;
        // hideControllersAnimationListener hides the rest from that fade's callbacks.
        if (isShow) {
            hideInVideo = false;
            mCameraSwitch.setVisibility(VISIBLE);
            mCameraBtn.setVisibility(VISIBLE);
            mSettingsBtn.setVisibility(VISIBLE);
            mCameraSwitch.animate().alpha(1f).setDuration(5);
            mSettingsBtn.animate().alpha(1f).setDuration(5);
            mSettingsBar.animate().alpha(1f).setDuration(5);
            mCameraBtn.animate().alpha(1f).setDuration(5);
            mCameraSwitch.setClickable(true);
            mCameraBtn.setClickable(true);
            mSettingsBtn.setClickable(true);
            mSettingsBar.setClickable(true);
        } else {
            hideInVideo = true;
            mCameraBtn.animate().alpha(0f).setDuration(5).setListener(hideControllersAnimationListener);
        }
    }

    /**
     * Returns true when the event is used here, and acts only on ACTION_UP. With a bar open, a
     * release outside the settings bar's on-screen bounds, compared strictly, closes the open bar,
     * sets CLOSED and is consumed; those bounds are used even in the exposure state. With no bar
     * open, the advanced settings fragment may claim the release. Otherwise a release inside the
     * quick share button's layout bounds during its cycle counts as a tap on it.
     */
    public boolean dispatchTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if(mCameraOptionsBarState != CAMERA_OPTIONS_BAR_STATE_CLOSED) {
                int[] viewXY = new int[2];
                mSettingsBar.getLocationOnScreen(viewXY);//One of the recommended ways to find the location
                int x = viewXY[0];
                int y = viewXY[1];

                CADMLog.d(TAG, "evX = " + ev.getX() + " evY = " + ev.getY());
                CADMLog.d(TAG, "mSettingsBarX = " + mSettingsBar.getX() + " mSettingsBarY = " + mSettingsBar.getY());

                if(!(ev.getX() > x && ev.getX() < x + mSettingsBar.getWidth() && ev.getY() > y && ev.getY() < y + mSettingsBar.getHeight())) {
                    switch (mCameraOptionsBarState) {
                        case CAMERA_OPTIONS_BAR_STATE_BASIC:
                            closeSettingsBar();
                            break;
                        case CAMERA_OPTIONS_BAR_STATE_EXPOSURE:
                            closeExposureBar();
                            break;
                        default:
                            break;
                    }
                    mCameraOptionsBarState = CAMERA_OPTIONS_BAR_STATE_CLOSED;
                    CADMLog.d(TAG, "OUTSIDE");
                    return true;
                }
            } else {
                CADMLog.d(TAG, "INSIDE");
                if(mAdvancedSettingsDialogFragment != null && mAdvancedSettingsDialogFragment.getAndSetDisablePointSelection(false)) {
                    return true;
                }
            }
            if (mQuickShareButtonCounter.get() > 0) {
                int left = mQuickShareButton.getLeft();
                int right = mQuickShareButton.getRight();
                int top = mQuickShareButton.getTop();
                int bottom = mQuickShareButton.getBottom();
                if(ev.getX() < right && ev.getX() > left && ev.getY() > top && ev.getY() < bottom) {
                    // Goes through onClick, so it is still dropped while the camera is
                    // unavailable.
                    onClick(mQuickShareButton);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on this overlay while the orientation fields are read and written.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // A z reading above 9 m/s² means most of gravity falls on the screen axis, as when
                // the device lies nearly flat; the last orientation is kept.
                if (event.values[2] > 9) {
                    return;
                }

                RotateAnimation ra = null;
                RotateAnimation camButtonAnimation = null;
                RotateAnimation openGalleryButtonAnimation = null;
                RotateAnimation videoButtonAnimation = null;
                RotateAnimation switchCameraButtonAnimation = null;
                RotateAnimation settingsButtonAnimation = null;
                RotateAnimation exposureAnimation = null;
                RotateAnimation hdrAnimation = null;
                RotateAnimation advancedSettingsAnimation = null;
                RotateAnimation deviceGalleryAnimation = null;
                ObjectAnimator videoTimerAnimation = null;
                RotateAnimation gridAnimation = null;
                RotateAnimation expLabel1Animation = null;
                RotateAnimation expLabel2Animation = null;

                float flashAnimationDegrees = 0;
                Integer newOrientation = null;
                // Saved on every event; when no branch fires, mDegrees is unchanged so the two
                // stay equal.
                mPreviousDegrees = mDegrees;

                // With |x| < 4 the device is upright: y > 0 gives ROTATE_90 at 0° and y < 0 gives
                // ROTATE_180 at 180°. Otherwise, with |y| < 4 it is on its side: x > 0 gives
                // NORMAL at 90° and x < 0 gives ROTATE_270 at 270°. Example: x = 9.5, y = 0.5
                // gives 90°. When both exceed 4, as in a diagonal tilt, nothing changes. Each
                // branch also requires a new orientation, so repeated readings build no
                // animations.
                if (event.values[0] < 4 && event.values[0] > -4) {
                    if (event.values[1] > 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_90) {
                        // UP
                        mOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                        mDegrees = tabletOrientationCompensation + 0;
                        ra = getRotateAnimation(mDegrees);
                        camButtonAnimation = getRotateAnimation(mDegrees);
                        openGalleryButtonAnimation = getRotateAnimation(mDegrees);
                        videoButtonAnimation = getRotateAnimation(mDegrees);
                        switchCameraButtonAnimation = getRotateAnimation(mDegrees);
                        settingsButtonAnimation = getRotateAnimation(mDegrees);
                        flashAnimationDegrees = getToDegreesUpdated(mDegrees);
                        exposureAnimation = getRotateAnimation(mDegrees);
                        hdrAnimation = getRotateAnimation(mDegrees);
                        advancedSettingsAnimation = getRotateAnimation(mDegrees);
                        deviceGalleryAnimation = getRotateAnimation(mDegrees);
                        // The timer is turned with an ObjectAnimator from its current rotation
                        // straight to mDegrees, without the short-way adjustment used for the
                        // other views.
                        videoTimerAnimation = ObjectAnimator.ofFloat(mVideoTimer, "rotation", mVideoTimer.getRotation(), mDegrees);
                        gridAnimation = getRotateAnimation(mDegrees);
                        expLabel1Animation = getRotateAnimation(mDegrees);
                        expLabel2Animation = getRotateAnimation(mDegrees);

                        newOrientation = mDegrees;

                    } else if (event.values[1] < 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_180) {
                        // UP-SIDE DOWN
                        mOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                        mDegrees = tabletOrientationCompensation + 180;
                        ra = getRotateAnimation(mDegrees);
                        camButtonAnimation = getRotateAnimation(mDegrees);
                        openGalleryButtonAnimation = getRotateAnimation(mDegrees);
                        videoButtonAnimation = getRotateAnimation(mDegrees);
                        switchCameraButtonAnimation = getRotateAnimation(mDegrees);
                        settingsButtonAnimation = getRotateAnimation(mDegrees);
                        flashAnimationDegrees = getToDegreesUpdated(mDegrees);
                        exposureAnimation = getRotateAnimation(mDegrees);
                        hdrAnimation = getRotateAnimation(mDegrees);
                        advancedSettingsAnimation = getRotateAnimation(mDegrees);
                        deviceGalleryAnimation = getRotateAnimation(mDegrees);
                        videoTimerAnimation = ObjectAnimator.ofFloat(mVideoTimer, "rotation", mVideoTimer.getRotation(), mDegrees);
                        gridAnimation = getRotateAnimation(mDegrees);
                        expLabel1Animation = getRotateAnimation(mDegrees);
                        expLabel2Animation = getRotateAnimation(mDegrees);

                        newOrientation = mDegrees;

                    }
                } else if (event.values[1] < 4 && event.values[1] > -4) {
                    if (event.values[0] > 0 && mOrientation != ExifInterface.ORIENTATION_NORMAL) {
                        // LEFT TOP
                        mOrientation = ExifInterface.ORIENTATION_NORMAL;
                        mDegrees = tabletOrientationCompensation + 90;
                        ra = getRotateAnimation(mDegrees);
                        camButtonAnimation = getRotateAnimation(mDegrees);
                        openGalleryButtonAnimation = getRotateAnimation(mDegrees);
                        videoButtonAnimation = getRotateAnimation(mDegrees);
                        switchCameraButtonAnimation = getRotateAnimation(mDegrees);
                        settingsButtonAnimation = getRotateAnimation(mDegrees);
                        flashAnimationDegrees = getToDegreesUpdated(mDegrees);
                        exposureAnimation = getRotateAnimation(mDegrees);
                        hdrAnimation = getRotateAnimation(mDegrees);
                        advancedSettingsAnimation = getRotateAnimation(mDegrees);
                        deviceGalleryAnimation = getRotateAnimation(mDegrees);
                        videoTimerAnimation = ObjectAnimator.ofFloat(mVideoTimer, "rotation", mVideoTimer.getRotation(), mDegrees);
                        gridAnimation = getRotateAnimation(mDegrees);
                        expLabel1Animation = getRotateAnimation(mDegrees);
                        expLabel2Animation = getRotateAnimation(mDegrees);

                        newOrientation = mDegrees;

                    } else if (event.values[0] < 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
                        // LEFT BOTTOM
                        mOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                        mDegrees = tabletOrientationCompensation + 270;
                        ra = getRotateAnimation(mDegrees);
                        camButtonAnimation = getRotateAnimation(mDegrees);
                        openGalleryButtonAnimation = getRotateAnimation(mDegrees);
                        videoButtonAnimation = getRotateAnimation(mDegrees);
                        switchCameraButtonAnimation = getRotateAnimation(mDegrees);
                        settingsButtonAnimation = getRotateAnimation(mDegrees);
                        flashAnimationDegrees = getToDegreesUpdated(mDegrees);
                        exposureAnimation = getRotateAnimation(mDegrees);
                        hdrAnimation = getRotateAnimation(mDegrees);
                        advancedSettingsAnimation = getRotateAnimation(mDegrees);
                        deviceGalleryAnimation = getRotateAnimation(mDegrees);
                        videoTimerAnimation = ObjectAnimator.ofFloat(mVideoTimer, "rotation", mVideoTimer.getRotation(), mDegrees);
                        gridAnimation = getRotateAnimation(mDegrees);
                        expLabel1Animation = getRotateAnimation(mDegrees);
                        expLabel2Animation = getRotateAnimation(mDegrees);

                        newOrientation = mDegrees;

                    }
                }

                // These three views are rotated instantly on every accelerometer event, including
                // ones with no change.
                if (mImageThumb != null) {
                    mImageThumb.setRotation(mDegrees);
                }

                if (mImageCounter != null) {
                    mImageCounter.setRotation(mDegrees);
                }

                if (mQuickShareButton != null) {
                    mQuickShareButton.setRotation(mDegrees);
                }

                // ra serves only as the sign that an orientation branch ran; all the animations
                // are non-null together then.
                if (ra != null) {
                    mAppGalleryBtn.startAnimation(openGalleryButtonAnimation);
                    mDeviceGalleryBtn.startAnimation(deviceGalleryAnimation);
                    mCameraSwitch.startAnimation(switchCameraButtonAnimation);
                    mCameraBtn.startAnimation(camButtonAnimation);
                    mVideoBtn.startAnimation(videoButtonAnimation);
                    videoTimerAnimation.setDuration(200).start();
                    mSettingsBtn.startAnimation(settingsButtonAnimation);
                    mFlash.animate().rotation(flashAnimationDegrees);
                    mExposure.startAnimation(exposureAnimation);
                    mHdr.startAnimation(hdrAnimation);
                    mSettingsAdvanced.startAnimation(advancedSettingsAnimation);
                    mGrid.startAnimation(gridAnimation);
                    mExposureLabel1.startAnimation(expLabel1Animation);
                    mExposureLabel2.startAnimation(expLabel2Animation);

                    // newOrientation is the new angle in degrees, tablet offset included, passed
                    // on for the activity's rotatable layout.
                    if (newOrientation != null && getContext() != null) {
                        if (getContext() instanceof MainActivity) {
                            ((MainActivity) getContext()).updateRotatableLayout(newOrientation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Fades the bar out over 400 ms and marks it invisible, unclickable and CLOSED when the fade
     * ends; the settings button fades back at once.
     */
    private void closeSettingsBar() {
        mSettingsBar.animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSettingsBar.setVisibility(View.INVISIBLE);
                mSettingsBar.setClickable(false);
                mCameraOptionsBarState = CAMERA_OPTIONS_BAR_STATE_CLOSED;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        showSettingsButton();
    }

    private void showSettingsButton() {
        mSettingsBtn.animate().alpha(1f).setDuration(200);
    }

    /**
     * The settings bar fades out over 200 ms and becomes invisible; the exposure bar fades in over
     * 400 ms after 100 ms, and EXPOSURE is set only when that ends.
     */
    private void showExposureBar() {
        mSettingsBar.animate().alpha(0f).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mSettingsBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mExposureBar.animate().alpha(1f).setDuration(400).setStartDelay(100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mExposureBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mExposureBar.setClickable(true);
                mCameraOptionsBarState = CAMERA_OPTIONS_BAR_STATE_EXPOSURE;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * The bar stops taking taps as its fade starts and becomes invisible at the end. It does not
     * change mCameraOptionsBarState; dispatchTouch, its caller, sets CLOSED right after.
     */
    private void closeExposureBar() {
        mExposureBar.animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mExposureBar.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mExposureBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        showSettingsButton();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are stored, so the setProgress snap in onStopTrackingTouch, which
        // reports fromUser false, does not overwrite the value.
        if (fromUser) {
            mExposureProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This snaps the bar to five stops and sends -2 to 2. Progress 0–13 goes to 0, 14–38 to
        // 25, 39–63 to 50, 64–87 to 75, and 88 and up to 100. Before any user move the stored
        // progress is the bar's own, so a tap on the thumb leaves it where it stands.
        if (mExposureProgress <= 13) {
            seekBar.setProgress(0);
            mCameraPreview.updateExposureSettings(-2);
        } else if (mExposureProgress > 13 && mExposureProgress <= 38) {
            seekBar.setProgress(25);
            mCameraPreview.updateExposureSettings(-1);
        } else if (mExposureProgress > 38 && mExposureProgress <= 63) {
            seekBar.setProgress(50);
            mCameraPreview.updateExposureSettings(0);
        } else if (mExposureProgress > 63 && mExposureProgress <= 87) {
            seekBar.setProgress(75);
            mCameraPreview.updateExposureSettings(1);
        } else if (mExposureProgress > 87) {
            seekBar.setProgress(100);
            mCameraPreview.updateExposureSettings(2);
        }
    }

    /**
     * The grid shows only when the saved grid mode is on and the saved mode is video; otherwise it
     * is cleared. The grid drawable is drawn at alpha 0x33 (51 of 255) as the background of
     * thumbsLayout's parent, which must be a RelativeLayout; before API 16 the older
     * setBackgroundDrawable is used. Nothing is saved here.
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
    private void setGridMode() {
        CameraProperties cameraProperties = mSharedPrefsConfig.getCameraProperties();
        if (cameraProperties != null) {
            boolean changeToOn = cameraProperties.isGridMode() && mSharedPrefsConfig.getIsVideoPreferenceKey();

            Drawable gridBg = getResources().getDrawable(R.drawable.grid);
            gridBg.setAlpha(0x33);

            if (changeToOn) {
                mGrid.setImageResource(R.drawable.mn_grid);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ((RelativeLayout) thumbsLayout.getParent()).setBackgroundDrawable(gridBg);
                } else {
                    ((RelativeLayout) thumbsLayout.getParent()).setBackground(gridBg);
                }
            } else {
                hideGridAndChangeButtonResource();
            }
        }
    }

    /**
     * Flips the saved grid mode: when it was on the grid is cleared, otherwise the grid background
     * and on icon are applied, and the flipped value is written back to preferences.
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
    private void toggleGridIcon() {
        CameraProperties cameraProperties = mSharedPrefsConfig.getCameraProperties();
        if (cameraProperties != null) {
            boolean changeToOff = cameraProperties.isGridMode();
            if (changeToOff) {
                hideGridAndChangeButtonResource();
            } else {
                mGrid.setImageResource(R.drawable.mn_grid);

                Drawable gridBg = getResources().getDrawable(R.drawable.grid);
                gridBg.setAlpha(0x33);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ((RelativeLayout) thumbsLayout.getParent()).setBackgroundDrawable(gridBg);
                } else {
                    ((RelativeLayout) thumbsLayout.getParent()).setBackground(gridBg);
                }
            }
            cameraProperties.setGridMode(!changeToOff);
            mSharedPrefsConfig.setCameraProperties(cameraProperties);
        }
    }

    /**
     * Clears the grid background and shows the off icon without changing the saved grid mode, so
     * switchToVideoMode can bring the grid back through setGridMode.
     */
    private void hideGridAndChangeButtonResource() {
        ((RelativeLayout) thumbsLayout.getParent()).setBackgroundResource(android.R.color.transparent);
        mGrid.setImageResource(R.drawable.mn_grid_off);

        CameraProperties cameraProperties = mSharedPrefsConfig.getCameraProperties();
    }

    /**
     * Returns the ExifInterface constant set by onSensorChanged, or 0 before the first qualifying
     * reading.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Row data from getLatestMedia: the content URI built from the id, the DATE_TAKEN value used
     * to compare images with videos, and the orientation column for images, 0 for videos.
     */
    class Media {
        public long id;
        public boolean video;
        public Uri uri;
        public long date;
        public int orientation;

        Media(long id, boolean video, Uri uri, long date, int orientation) {
            this.id = id;
            this.video = video;
            this.uri = uri;
            this.date = date;
            this.orientation = orientation;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the params listener registration made in initializeViews; without a preview set
        // there is nothing to remove.
        if (mCameraPreview != null) {
            mCameraPreview.removeCameraParamsUpdatesListener(this);
        }
    }

    /**
     * Null or empty modes leave the icon unchanged. Auto has its own icon, on and torch share the
     * on icon, and any other mode shows the off icon.
     */
    @Override
    public void onNewFlashMode(String newFlashMode) {
        if (newFlashMode != null && !newFlashMode.isEmpty()) {
            if(newFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                mFlash.setImageResource(R.drawable.widget_camera_flash_auto_selector);
            } else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                mFlash.setImageResource(R.drawable.widget_camera_flash_on_selector);
            } else if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                mFlash.setImageResource(R.drawable.widget_camera_flash_on_selector);
            } else {
                mFlash.setImageResource(R.drawable.widget_camera_flash_off_selector);
            }
        }
    }

    @Override
    public void newMediaAvailable(Uri newMedia, boolean isVideo) {
        // Acts only if the gallery was requested before the scan finished. The flag is cleared
        // first, so openGallery can set it again if the scan is still not complete.
        if (galleryPending) {
            galleryPending = false;
            dismissRefreshGalleryDialog();
            openGallery();
        }
    }

    /**
     * Mutable holder that showCounter fills with the animator of each countdown step as it starts,
     * so a caller holding it can reach the step running now. It holds null until showCounter's
     * posted runnable runs.
     */
    public static class ViewPropertyAnimatorWrapper {
        private ViewPropertyAnimator viewPropertyAnimator;

        public ViewPropertyAnimator getViewPropertyAnimator() {
            return viewPropertyAnimator;
        }

        public void setViewPropertyAnimator(ViewPropertyAnimator viewPropertyAnimator) {
            this.viewPropertyAnimator = viewPropertyAnimator;
        }
    }
}
