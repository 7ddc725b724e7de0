/*
 * Draws a camera overlay driven by a PhiCamera engine: a centred phone icon, a border bitmap at
 * the suggested framing point, ring markers and face ovals, and it forwards objects-on-edge
 * contact lines to the activity's UI controllers. The engine's listener callbacks (suggestion,
 * markers, movement, alerts, faces) can come from other threads, so they update shared fields
 * under lock, drawLock or this view's monitor, then post invalidate or UI work through
 * runOnUiThread; onDraw renders from those fields. Reaching the centre plays a sound and shows
 * thumbs, or for the front camera with auto-selfie on, starts a counter that takes the picture.
 * Alerts raise rotatable toasts and an animated scene badge that follow updateOrientation.
 */
package com.prilatia.android;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.ui.ResizeViewAnimation;
import com.prilatia.android.ui.Rotatable;
import com.prilatia.android.ui.RotateScenesLayout;
import com.prilatia.android.ui.RotateTextToast;
import com.prilatia.android.utils.CADMLog;
import com.obmelio.jalbetia.PhiCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers for six callback interfaces; phiCamera must be set through setPhiCamera before the
 * first onSizeChanged, because setSizeStatic reads its parameters straight away.
 */
public class DynamicOverlayView extends View implements PhiCamera.SuggestionEventListener
        , PhiCamera.MarkersEventListener, PhiCamera.MovementListener,PhiCamera.AlertListener,RotateTextToast.OnToastDismissed
        , PhiCamera.FaceDetectionListener {

    private static final String TAG = "DynamicOverlayView";
    /**
     * Passed to every alert toast as its show time in milliseconds.
     */
    private static final int DEFAULT_TOAST_SHOW_DURATION = 4000;

    private final static float OK_TO_SHOOT_LEAVE_THRESHOLD = 0.008f; // leaving the center cancels the counter
    private final static float OK_TO_SHOOT_ENTER_THRESHOLD = 0.004f; // reaching the center starts the counter
    private static final int SUGGESTION_LOC_THRESHOLD = 40; // Leave space for border image.

    // paints
    private static final Paint textPaint = new Paint();
    /**
     * These paints are static, so every instance of this view shares them, and each init
     * reconfigures them.
     */
    private static final Paint segmentPaint = new Paint();
    private static final Paint linePaint = new Paint();
    private static final Paint centerCrossPaint = new Paint();
    private static final Paint rankPaint = new Paint();
    private static final Paint thirdsPaint = new Paint();
    private static final Paint zoomPaint = new Paint();
    private static final Paint facesPaint = new Paint();
    private static final Paint greenCenterPaint = new Paint();
    private static final Paint redCenterPaint = new Paint();
    private static final Paint translucentWhite = new Paint();
    private static final Paint decapitationPaint = new Paint();
    private static final Paint objectOnEdgeContactLinePaintLeft = new Paint();
    private static final Paint objectOnEdgeContactLinePaintRight = new Paint();
    private static final Paint objectOnEdgeContactLinePaintTop = new Paint();
    private static final Paint objectOnEdgeContactLinePaintBottom = new Paint();
    private static final Paint symmetryPaint = new Paint();
    private static final Paint rankSurroundingLine = new Paint();

    /**
     * setPaints and setPaintsStatic both configure this paint; since setPaintsStatic runs last, it
     * ends up yellow with a 3-pixel shadow.
     */
    private final Paint markersPaint = new Paint();
    private final Paint beadPaint = new Paint();
    private final Paint beadPaintNoSuggestion = new Paint();
    private final Paint contoursPaint = new Paint();

        /**
         * Created in init and released in onDetachedFromWindow; okToShootSound is the id returned
         * by its load call.
         */
        private SoundPool sounds;
    private int okToShootSound;
    /**
     * Pixel position of the border bitmap's centre, written under lock by onSuggestionChanged and
     * reset to the view centre on every size change.
     */
    private Point suggestion = new Point();
    /**
     * Replaced as a whole list by markersChanged; null until the first call, in which case
     * drawMarkers draws nothing.
     */
    private List<Point> markers;
    private int width;
    private int height;

    /**
     * Guards suggestion, markers, the face list and the first-suggestion fields, and serialises
     * onAlert so only one alert is handled at a time.
     */
    private final Object lock = new Object();

    /**
     * Built once from width and height on the first draw with drawCenter set, then reused;
     * drawBead compares it with the border rectangle.
     */
    private Rect mCenterPhoneRect;
    private Bitmap mBorder;
    private Rect mBorderRect;
    private Bitmap mPhone;
    private Bitmap mMarker;
    /**
     * True while the border is not drawn; the first frame that draws it again starts the
     * suggestion arrow animation.
     */
    private boolean mSuggestionStopped = true;
    /**
     * Starts true, so the sound and counter first fire only after the suggestion has left the
     * centre once and come back.
     */
    private boolean okToShoot = true;
    /**
     * Cleared by onMoveStart and set by onMoveStopped; while false, the phone icon, border and
     * markers are not drawn.
     */
    private boolean drawCenter = true;


    /**
     * Faces from the latest detection, possibly mirrored; drawFaces empties it once the newest
     * detection is more than 500 ms old.
     */
    private ArrayList<Camera.Face> facesInternal = new ArrayList<Camera.Face>();
    private long faceTimeStamp;

    /**
     * Replaced on each objects-on-edge alert under drawLock and forwarded every frame until
     * lastObjectOnEdgeTimestamp is over 500 ms old.
     */
    private ArrayList<float[]> objectsOnEdgesContactLines = new ArrayList<>();
    private long lastObjectOnEdgeTimestamp;

    /**
     * Last scene type shown; 0 means none, so the same scene reported again is not animated twice.
     */
    private int mPreviousScene = 0;

    /**
     * Context cast to MainActivity in init; its UI controllers, camera preview and window are used
     * throughout.
     */
    private MainActivity mContext;

    // Rotatable
    private int mLastRotation;
    /**
     * Scene badge inflated in onAttachedToWindow; null if inflation gave no view, and every use
     * checks for that.
     */
    private RotateScenesLayout mSceneView;
    /**
     * Holds the scene view and every live text toast so updateOrientation can rotate them all;
     * toasts leave it through onToastDismissed.
     */
    private List<Rotatable> mRotatablesList;
    private final Object toastListLock = new Object();
    /**
     * Guards objectsOnEdgesContactLines between onAlert, which replaces it, and drawObjects, which
     * forwards and clears it.
     */
    private final Object drawLock = new Object();

    /**
     * firstSuggestion arms the capture of the next in-range suggestion; firstSuggestionValid stays
     * false until the engine sends the (-2, -2) suggestion.
     */
    private boolean firstSuggestion = true;
    private boolean firstSuggestionValid = false;



    private double firstSuggestionX;
    private double firstSuggestionY;
    /**
     * When set, onFaceDetection mirrors each face rectangle horizontally before storing it.
     */
    private boolean flipImage;

    /**
     * Holds the counter's running animator so leaving the centre can cancel it.
     */
    private UIControllersOverlay.ViewPropertyAnimatorWrapper viewPropertyAnimatorWrapper = new UIControllersOverlay.ViewPropertyAnimatorWrapper();

    public List<Point> getMarkers() {
        synchronized (lock) {
            return markers;
        }
    }

    public boolean isDrawCenter() {
        return drawCenter;
    }

    private PhiCamera phiCamera;


    public DynamicOverlayView(Context context) {
        super(context);
        init(context);
    }

    public DynamicOverlayView(Context context,AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Constructing this view with any context other than MainActivity throws
        // ClassCastException here.
        mContext = (MainActivity) context;
        setDrawingCacheEnabled(true);
        setFocusableInTouchMode(true);

        mLastRotation  = 0;
        setFocusable(true);

        // setPaints runs before setPaintsStatic, so the static setup wins for markersPaint, which
        // both of them touch.
        setPaints();
        setPaintsStatic();
        // Up to 10 simultaneous streams on the music stream; the success sound is loaded once and
        // played by id.
        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        okToShootSound = sounds.load(context, R.raw.sucess, 1);

        Resources res = context.getResources();
        mBorder = BitmapFactory.decodeResource(res, R.drawable.border);
        mBorderRect = new Rect();
        mPhone = BitmapFactory.decodeResource(res, R.drawable.phone);
        mMarker = BitmapFactory.decodeResource(res, R.drawable.small_ring);

        mRotatablesList = new ArrayList<Rotatable>();

        setPaintsStatic();
    }

    private void setPaintsStatic() {
        textPaint.setColor(Color.CYAN);
        textPaint.setTextSize(15);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(3, 0,0, Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);

        rankPaint.setColor(Color.BLUE);
        rankPaint.setTextSize(50);
        rankPaint.setAntiAlias(true);
        rankPaint.setFakeBoldText(true);
        rankPaint.setStyle(Paint.Style.FILL);
        rankPaint.setTextAlign(Paint.Align.LEFT);

        segmentPaint.setColor(Color.GREEN);
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        segmentPaint.setStrokeWidth(3);

        linePaint.setColor(Color.BLUE);

        centerCrossPaint.setColor(Color.GREEN);
        centerCrossPaint.setShadowLayer(3, 0,0, Color.BLACK);
        centerCrossPaint.setStrokeWidth(4);

        thirdsPaint.setColor(Color.WHITE);
        thirdsPaint.setAlpha(140);


        zoomPaint.setColor(Color.RED);
        zoomPaint.setStrokeWidth(1);
        zoomPaint.setStyle(Paint.Style.FILL);
        zoomPaint.setAlpha(180);

        redCenterPaint.setColor(Color.RED);
        redCenterPaint.setStrokeWidth(10);
        redCenterPaint.setStyle(Paint.Style.STROKE);
        redCenterPaint.setAlpha(180);

        greenCenterPaint.setColor(Color.GREEN);
        greenCenterPaint.setStrokeWidth(10);
        greenCenterPaint.setStyle(Paint.Style.STROKE);
        greenCenterPaint.setAlpha(180);


        markersPaint.setColor(Color.YELLOW);
        markersPaint.setShadowLayer(3, 0,0, Color.BLACK);
        markersPaint.setStrokeWidth(2);
        markersPaint.setStyle(Paint.Style.STROKE);

        facesPaint.setColor(Color.WHITE);
        facesPaint.setShadowLayer(3, 0,0, Color.BLACK);
        facesPaint.setStyle(Paint.Style.STROKE);
        facesPaint.setStrokeWidth(4);
        facesPaint.setAntiAlias(true);

        translucentWhite.setColor(Color.WHITE);
        translucentWhite.setAlpha(200);
        translucentWhite.setAntiAlias(true);

        rankSurroundingLine.setColor(Color.WHITE);
        rankSurroundingLine.setStyle(Paint.Style.STROKE);
        rankSurroundingLine.setStrokeWidth(3);

        decapitationPaint.setColor(Color.RED);
        decapitationPaint.setStyle(Paint.Style.STROKE);
        decapitationPaint.setStrokeWidth(3);

        symmetryPaint.setStrokeWidth(3);
        symmetryPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        symmetryPaint.setColor(Color.YELLOW);
    }

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mContext != null) {
            // The scene badge layout is inflated into the activity's notifications container
            // rather than into this view, so it draws above the overlay.
            ViewGroup notificationsContainer = mContext.getWindow().getDecorView().findViewById(R.id.notifications_container);
            View v = mContext.getLayoutInflater().inflate(R.layout.rotate_scene_notifiation, notificationsContainer);
            if(v != null) {
                mSceneView = v.findViewById(R.id.rotate_scene);
                // Starts at the last known rotation without animating, and stays hidden until
                // showScene picks a scene.
                mSceneView.setOrientation(getCurrentDeviceOrientation(), false);
                mRotatablesList.add(mSceneView);
                mSceneView.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves its window only when the activity goes, so its sounds go with it.
        sounds.release();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // setSize must run first, because setSizeStatic builds the right and bottom gradients from
        // the width and height fields it refreshes.
        setSize(w,h);
        setSizeStatic(h, w);
    }

    private void setSize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        // Integer halves, so with a width of 1081 the bead is reset to x 540.
        suggestion.set(width/2, height/2);
    }


        /**
         * Sizes the engine's marker space and mask to the long and short sides of the view, and
         * rebuilds the edge gradients. Because only the max and min of the two arguments reach the
         * engine, their order does not change those sizes.
         */
        public void setSizeStatic(int height, int width){
        PhiCamera.PhiParameters parameters = phiCamera.getPhiParameters();
        int longSide = Math.max(width, height);
        int shortSide =Math.min(width, height);
        parameters.setMarkersSpaceHeight(shortSide);
        parameters.setMarkersSpaceWidth(longSide);
        // Single-point marker mode is on exactly when multi-object selection is off in the stored
        // preferences.
        parameters.setSinglePointMode(!SharedPreferencesConfig.from(mContext).getIsMultiObjectSelectionEnabled());
        PhiCamera.PhiMaskParameters maskParameters = phiCamera.getPhiParameters().getMaskParameters();
        maskParameters.setHeight(shortSide);
        maskParameters.setWidth(longSide);
        maskParameters.setSegmentsVisible(true);
        maskParameters.setFacesVisible(true);
        maskParameters.setLinesVisible(true);
        maskParameters.setBackground(4);

        parameters.setMaskParameters(maskParameters);
        phiCamera.setPhiParameters(parameters);

        objectOnEdgeContactLinePaintLeft.setStyle(Paint.Style.FILL);
        // Each edge gradient fades from red at the edge to transparent about 60 pixels inward; the
        // right and bottom ones are anchored at width and height.
        objectOnEdgeContactLinePaintLeft.setShader(new LinearGradient(0.0f, 0.0f, 60.0f, 0.0f, Color.RED, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        objectOnEdgeContactLinePaintRight.setStyle(Paint.Style.FILL);
        objectOnEdgeContactLinePaintRight.setShader(new LinearGradient(width -59 , 0.0f, width, 0.0f, Color.TRANSPARENT, Color.RED, Shader.TileMode.CLAMP));
        objectOnEdgeContactLinePaintTop.setStyle(Paint.Style.FILL);
        objectOnEdgeContactLinePaintTop.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, 60.0f, Color.RED, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        objectOnEdgeContactLinePaintBottom.setStyle(Paint.Style.FILL);
        objectOnEdgeContactLinePaintBottom.setShader(new LinearGradient(0.0f, height - 59, 0.0f, height, Color.TRANSPARENT, Color.RED, Shader.TileMode.CLAMP));

        // The shutter animation receives the same short and long sides as the engine.
        mContext.setShutterAnimationSize(shortSide, longSide);

    }

    /**
     * Markers arrive in the engine's landscape space (long side across p.x, short side across p.y)
     * and are rotated into this portrait view.
     */
    private void drawMarkers(Canvas canvas) {
        if (drawCenter && markers != null) {
            for (Point p : markers) {
                // With a view width of 1080, p = (500, 200) and a 40-pixel ring, the ring's
                // top-left is at (1080 - 200 - 20, 500 - 20) = (860, 480).
                canvas.drawBitmap(mMarker, getWidth() - p.y - mMarker.getWidth()/2, p.x - mMarker.getHeight()/2, null);
            }
        }
    }

    /**
     * Draws the border bitmap centred on the suggestion, but only when it lies strictly more than
     * SUGGESTION_LOC_THRESHOLD pixels inside every edge.
     */
    private void drawBead(Canvas canvas) {
        if (drawCenter) {
            // With width 1080 and height 1920, x must be 41 to 1039 and y 41 to 1879; outside that
            // the border is hidden and counts as stopped.
            if (suggestion.x > SUGGESTION_LOC_THRESHOLD && suggestion.x < width - SUGGESTION_LOC_THRESHOLD
                    && suggestion.y > SUGGESTION_LOC_THRESHOLD && suggestion.y < height - SUGGESTION_LOC_THRESHOLD) {
                // x,y are in the middle of the border bitmap
                mBorderRect.set(suggestion.x - mBorder.getWidth()/2, suggestion.y - mBorder.getHeight()/2,
                        suggestion.x + mBorder.getWidth()/2, suggestion.y + mBorder.getHeight()/2);

                canvas.drawBitmap(mBorder, mBorderRect.left, mBorderRect.top, null);

                // If we start to draw the border icon, show suggestion
                // arrow swipe animation
                if(mSuggestionStopped){
                    // The arrow starts when the border reappears, unless it overlaps the centre
                    // phone icon; if the phone rectangle is not built yet, it always starts.
                    if(mCenterPhoneRect == null){
                        reportSuggestionAppeared();
                    } else if(!Rect.intersects(mCenterPhoneRect, mBorderRect)){
                        CADMLog.v(TAG, "Center phone icon and border icon are intersected");
                        reportSuggestionAppeared();
                    }
                }
                // Cleared after every drawn frame, so the arrow starts only on the transition from
                // hidden to shown.
                mSuggestionStopped = false;

            } else {
                // Border is not drawn - so, the suggestion is stopped
                mSuggestionStopped = true;
            }
        }
    }

    /**
     * Starts the suggestion swipeable arrow animation at the current suggestion position.
     */
    private void reportSuggestionAppeared() {
        // The UI controllers can still be null, and then no arrow is started.
        if (mContext != null && mContext.mUIControllers != null) {
            mContext.mUIControllers.startSuggestionArrowAnimation(suggestion.x, suggestion.y);
        }
    }


    /**
     * Configures the per-instance paints.
     */
    private void setPaints() {
        markersPaint.setColor(Color.WHITE);
        markersPaint.setShadowLayer(5, 0,0, Color.BLACK);
        markersPaint.setStrokeWidth(2);
        markersPaint.setStyle(Paint.Style.STROKE);

        contoursPaint.setColor(Color.WHITE);
        contoursPaint.setShadowLayer(5, 0,0, Color.BLACK);
        contoursPaint.setStrokeWidth(6);
        contoursPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        beadPaint.setColor(Color.rgb(41,132,255));
        beadPaint.setStyle(Paint.Style.FILL);
		beadPaint.setAlpha(150);
		beadPaint.setShadowLayer(3, 0,0, Color.BLACK);

        beadPaintNoSuggestion.setColor(Color.rgb(41,132,255));
        beadPaintNoSuggestion.setStyle(Paint.Style.FILL);
        beadPaintNoSuggestion.setAlpha(70);
        beadPaintNoSuggestion.setShadowLayer(3, 0,0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawObjects(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        // While the taken-picture animation runs, the whole draw is skipped, including onDraw and
        // any children.
        if (!UIControllersOverlay.animatingTakenPicture) {
            super.draw(canvas);
        }
    }

    /**
     * Synchronised on this view, as onSuggestionChanged is, so a frame never reads the suggestion
     * halfway through an update. Every path shown takes this monitor before lock or drawLock, and
     * lock before drawLock.
     */
    private synchronized void drawObjects(Canvas canvas) {
        if(canvas != null) {
            drawMarkers(canvas);
            drawFaces(canvas);
            drawCenterStatic(canvas);
            drawBead(canvas);
            // Faces, phone and border are drawn in that order, so the border lies above the phone
            // icon.
            synchronized(drawLock) {
                drawObjectsOnEdgeAlerts();
            }
        }
    }

    /**
     * Draws the phone icon centred in the view while drawCenter is set.
     */
    private void drawCenterStatic(Canvas canvas) {
        if(drawCenter) {
            // Computed only once; with width 1080 and a 100-pixel icon, left is 540 - 50 = 490.
            if (mCenterPhoneRect == null) {
                mCenterPhoneRect = new Rect();
                mCenterPhoneRect.left = width / 2 - mPhone.getWidth() / 2;
                mCenterPhoneRect.top = height / 2 - mPhone.getHeight() / 2;
                mCenterPhoneRect.right = width / 2 + mPhone.getWidth() / 2;
                mCenterPhoneRect.bottom = height / 2 + mPhone.getHeight() / 2;
            }
            canvas.drawBitmap(mPhone, mCenterPhoneRect.left, mCenterPhoneRect.top, null);
        }
    }

    /**
     * Forwards the current contact lines every frame; once 500 ms pass without a new alert, both
     * the list and the UI markers are cleared. Because lastObjectOnEdgeTimestamp starts at 0, the
     * first frame clears.
     */
    private void drawObjectsOnEdgeAlerts() {
        if(!objectsOnEdgesContactLines.isEmpty() && mContext.mUIControllers != null){
            mContext.mUIControllers.showObjectOnEdge(objectsOnEdgesContactLines);

        }
        if (System.currentTimeMillis() - lastObjectOnEdgeTimestamp > 500) {
            objectsOnEdgesContactLines.clear();
            if(mContext.mUIControllers != null){
                mContext.mUIControllers.clearAllObjectOnEdge();
            }
        }
    }

    /**
     * The engine's two jobs call this from two threads for each frame, so the whole check on
     * reaching the centre runs under this view's monitor: one sound and one thumbs per arrival.
     */
    @Override
    public synchronized void onSuggestionChanged(double x, double y, double zoom) {
        // The suggestion fields are written under lock as well, so readers that take only lock
        // still see a consistent pair.
        synchronized (lock) {
            // The (-2, -2) suggestion enables the capture of the first suggestion, and it lies
            // outside both centre tests below.
            if (x == -2 && y == -2) {
                firstSuggestionValid = true;
            }
            // Captures one suggestion with both coordinates strictly within ±0.8, then disarms
            // until onMoveStopped or a getFirstSuggestion getter re-arms it.
            if (firstSuggestionValid && firstSuggestion && x > -0.8 && y > -0.8 && x < 0.8 && y < 0.8) {
                firstSuggestion = false;
                firstSuggestionX = x;
                firstSuggestionY = y;
            }
            // Maps the engine's -1 to 1 coordinates into view pixels with the axes swapped: with
            // width 1080 and height 1920, (x 0.5, y 0) gives pixel (540, 1440), and y = 1 gives
            // pixel x 0.
            suggestion.x = (int) (width / 2 * (-y + 1));
            suggestion.y = (int) (height / 2 * (1 + x));
        }

        // Check the case, when overlay is really visible (active camera app)
        if(isShown() && mContext != null && mContext.mUIControllers != null) {
            // Uses hysteresis: entering needs x²+y² below 0.004 and leaving needs it above 0.008.
            // For example, (0.05, 0.03) gives 0.0034 and enters, while (0.07, 0.05) gives 0.0074
            // and changes nothing either way.
            if (!okToShoot && (x * x + y * y < OK_TO_SHOOT_ENTER_THRESHOLD)) {
                sounds.play(okToShootSound, 0.99f, 0.99f, 0, 0, 1);
                okToShoot = true;
                // The counter is used only with a front-facing camera and the auto-selfie
                // preference on; otherwise thumbs are shown.
                if (mContext != null && mContext.mCameraPreview != null && mContext.mCameraPreview.mPhiCamera != null
                        && mContext.mCameraPreview.mPhiCamera.isFacingFront()
                        && SharedPreferencesConfig.from(mContext).getIsAutoSelfieEnabled()) {
                    // The wrapper receives the counter's animator, which the leave branch below
                    // cancels.
                    mContext.mUIControllers.showCounter(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The picture is taken only if the suggestion is still in the centre
                            // zone when the counter ends; leaving it clears okToShoot.
                            if(okToShoot){
                                if(mContext != null && mContext.mCameraPreview != null) {
                                    mContext.mCameraPreview.takePicture(false);
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }, viewPropertyAnimatorWrapper);
                } else {
                    // Thumbs show instead of a counter, so no picture is taken automatically here.
                    mContext.mUIControllers.showThumbs();
                }
            } else if (okToShoot && (x * x + y * y > OK_TO_SHOOT_LEAVE_THRESHOLD) && x < 1 && x > -1 && y < 1 && y > -1) {
                // Leaving requires both coordinates strictly inside ±1, so out-of-frame values
                // such as the (-2, -2) sentinel never cancel a pending counter.
                okToShoot = false;
                ViewPropertyAnimator runningAnimator = viewPropertyAnimatorWrapper.getViewPropertyAnimator();
                if(runningAnimator != null) {
                    // The animator is cancelled on the UI thread. The wrapper is cleared at once
                    // on this thread, so a second leave event cannot cancel it twice.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runningAnimator.cancel();
                        }
                    });
                    viewPropertyAnimatorWrapper.setViewPropertyAnimator(null);
                }
            }
            // invalidate must run on the UI thread, while this callback need not.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    @Override
    public void markersChanged(List<Point> newMarkers) {
        synchronized (lock) {
            // The list is stored as given, not copied, so the engine's list is what the next frame
            // draws.
            markers = newMarkers;
        }
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Stores the engine and applies the current view size to it at once.
     */
    public void setPhiCamera(PhiCamera phiCamera) {
        this.phiCamera =phiCamera;
        // The size is likely zero before the first layout; onSizeChanged applies the real size
        // later.
        setSizeStatic(getWidth(), getHeight());
    }

    @Override
    public void onMoveStart() {
        // Hides the phone icon, border and markers while the device moves.
        drawCenter = false;
    }

    @Override
    public void onMoveStopped() {
        drawCenter = true;
        // Re-arms the first-suggestion capture for the next in-range suggestion after movement
        // stops.
        firstSuggestion = true;
    }

    @Override
    public void onAlert(PhiCamera.Alert alert) {
        synchronized (lock) {  // To have 1 alert showed at a time.
            switch (alert.getType()) {
                case 4: // classified scene changed
                    Map<String, Object> params = alert.getParameters();
                    // The "type" parameter is unboxed to an int; showScene treats 100 as no scene
                    // and shows badges only for 106 and 110.
                    int sceneType = (int) params.get("type");
                    showScene(sceneType);
                    break;
                case 12:
                    // Types 12, 11, 7, 10 and 8 each show a rotatable toast with a fixed string
                    // for DEFAULT_TOAST_SHOW_DURATION.
                    createRotatableTextToastAndShow(mContext, R.string.move_back, DEFAULT_TOAST_SHOW_DURATION);
                    break;
                case 11:
                    createRotatableTextToastAndShow(mContext, R.string.zoom_out, DEFAULT_TOAST_SHOW_DURATION);
                    break;
                case 7:
                    createRotatableTextToastAndShow(mContext, R.string.portrait_toast, DEFAULT_TOAST_SHOW_DURATION);
                    break;
                case 10:
                    createRotatableTextToastAndShow(mContext, R.string.selfie_toast, DEFAULT_TOAST_SHOW_DURATION);
                    break;
                case 8:
                    createRotatableTextToastAndShow(mContext, R.string.group_photo_toast, DEFAULT_TOAST_SHOW_DURATION);
                    break;
                case 13: // objects on edge changed
                    // Nested inside lock; drawLock keeps the draw loop from forwarding a
                    // half-replaced list.
                    synchronized(drawLock) {
                        objectsOnEdgesContactLines.clear();
                        // Replaces rather than appends the lines, and stamps the time that the 500
                        // ms expiry in drawObjectsOnEdgeAlerts measures from.
                        objectsOnEdgesContactLines.addAll((List<float[]>) alert.getParameters().get("contact_lines"));
                        lastObjectOnEdgeTimestamp = System.currentTimeMillis();
                    }
                    break;
            }

        }
    }

    /**
     * Stores the rotation used for toasts and the scene view created later, and applies it to
     * every current rotatable without animation.
     */
    public void updateOrientation(int newOrientation) {
        mLastRotation  = newOrientation;
        for(Rotatable rotatable : mRotatablesList) {
            rotatable.setOrientation(newOrientation, false);
        }
    }

    @Override
    public void onToastDismissed(RotateTextToast toast) {
        synchronized (toastListLock) {
            // Lets a dismissed toast drop out of the rotation list; toastListLock serialises this
            // with the list changes made in cancelToasts and createRotatableTextToastAndShow.
            mRotatablesList.remove(toast);
        }
    }

    public void cancelToasts() {
        // Iterating a copy means removals from the list during the loop, such as onToastDismissed
        // makes, don't disturb it.
        List<Rotatable> rotatableList =  new ArrayList<Rotatable>(mRotatablesList);
        synchronized (toastListLock) {
            for (Rotatable rotatable : rotatableList) {
                if (rotatable instanceof RotateTextToast) {
                    ((RotateTextToast) rotatable).cancelToast();
                }
            }
        }
    }

    /**
     * Runs on the UI thread, cancels the toasts already listed, then creates one facing the
     * current rotation with this view as its dismissal listener.
     */
    private void createRotatableTextToastAndShow(final Activity activity, final int toastTextId, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelToasts();
                RotateTextToast toast = RotateTextToast.createToast(activity, toastTextId, getCurrentDeviceOrientation(), duration, DynamicOverlayView.this);
                if(toast != null) {
                    synchronized (toastListLock) {
                        // The toast is listed before it is shown, so updateOrientation can rotate
                        // it while it is on screen.
                        mRotatablesList.add(toast);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Scene 100 hides the badge and resets mPreviousScene to 0; a repeat of the previous scene
     * does nothing.
     */
    private void showScene(int sceneType) {
        boolean isSameSceneDetected = false;
        if (sceneType == mPreviousScene) {
            isSameSceneDetected = true;
        }
        if(sceneType == 100) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeSceneView();
                }
            });
        } else if( !isSameSceneDetected){
            // The scene is recorded before the switch, so an unlisted type becomes the previous
            // scene without showing anything, and a later 106 still animates.
            mPreviousScene = sceneType;
            switch (sceneType) {
                case 106: // food
                    // isSameSceneDetected is always false in this branch, so animateSceneTextView
                    // is told to show the text.
                    showSceneView(R.drawable.scene_food, R.string.scene_food, isSameSceneDetected);
                    break;
                case 110: // sunset
                    showSceneView(R.drawable.scene_sunset, R.string.scene_sunset, isSameSceneDetected);
                    break;
            }
        }
    }

    /**
     * Everything runs on the UI thread, and nothing happens if the scene view was never inflated.
     */
    private void showSceneView(final int sceneIconId, final int sceneTextId, final boolean isSameSceneDetected) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSceneView != null) {
                    mSceneView.setVisibility(VISIBLE);
                    final ImageView iv = mSceneView.findViewById(R.id.scene_icon);
                    iv.setImageResource(sceneIconId);

                    final View textView = mSceneView.findViewById(R.id.scene_text);
                    textView.setVisibility(INVISIBLE);
                    // The text is set to wrap content and measured unconstrained to learn its
                    // natural size, which becomes the expand animation's target.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    textView.setLayoutParams(params);

                    final TextView tv = (TextView) textView;
                    tv.setText(sceneTextId);
                    tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    // Passes the measured size: a 180 by 48 label grows from 0 to 180 pixels wide
                    // at a constant height of 48.
                    animateSceneTextView(iv, textView, tv.getMeasuredWidth(), tv.getMeasuredHeight(), isSameSceneDetected ? false : true);
                }
            }
        });
    }

    /**
     * Expands the label from width 0 to vWidth in 300 ms, collapses it 1500 ms later, and only
     * then makes a tap on the icon replay the cycle.
     */
    private void animateSceneTextView(final View imageView, final View textView, final int vWidth, final int vHeight, boolean isShowText) {
        // Clearing the click listener first means taps during the shown phase do not start
        // overlapping animations.
        imageView.setOnClickListener(null);
        textView.getLayoutParams().width = 0;
        textView.setVisibility(VISIBLE);
        final ResizeViewAnimation expandAnim = new ResizeViewAnimation(textView, 0, vHeight, vWidth, vHeight);
        expandAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        expandAnim.setDuration(300);

        final ResizeViewAnimation collapseAnim = new ResizeViewAnimation(textView, vWidth, vHeight, 0, vHeight);
        collapseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        collapseAnim.setDuration(300);

        // Handler binds to the calling thread's looper, which is the UI thread here because
        // showSceneView posts this work with runOnUiThread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity is gone, the collapse and the tap-to-replay listener are
                // skipped.
                if(MainActivity.sActivity != null) {
                    textView.startAnimation(collapseAnim);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            animateSceneTextView(imageView, textView, vWidth, vHeight, true);
                        }
                    });
                }
            }
        }, 1500);

        // With isShowText false the label stays at width 0 and only the delayed collapse runs.
        if(isShowText) {
            textView.startAnimation(expandAnim);
        }
    }

    public void removeSceneView() {
        // Resetting to 0 lets the next scene, even the same one as before, show its badge again.
        mPreviousScene = 0;
        if(mSceneView != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSceneView.setVisibility(INVISIBLE);
                }
            });
        }
    }

    /**
     * Returns the value last set by updateOrientation, or 0 before any call.
     */
    private int getCurrentDeviceOrientation() {
        return mLastRotation;
    }

    private int lastFaceCount = 0;

    @Override
    public void onFaceDetection(Camera.Face[] faces, PhiCamera camera) {
        synchronized (lock) {
            // The count is kept after the list expires, so getFaceCount reports the last detection
            // even when no ovals are drawn.
            lastFaceCount = faces.length;
            facesInternal.clear();
            faceTimeStamp = System.currentTimeMillis();
            for (Camera.Face f : faces) {
                // Mirrors each face in place on the objects passed in: left -300 and right 100
                // become left -100 and right 300.
                if(flipImage) {
                    int tmp = -f.rect.left;
                    f.rect.left = -f.rect.right;
                    f.rect.right = tmp;
                }
                facesInternal.add(f);
            }
        }
    }

    public void setFlipImage(boolean flip) {
        this.flipImage = flip;
    }

    /**
     * Draws each stored face as an oval, then empties the list if the newest detection is over 500
     * ms old; faces from a stale detection are still drawn in that frame.
     */
    private void drawFaces(Canvas canvas) {
        synchronized (lock) {
            for (Camera.Face f : facesInternal) {
                // Maps face coordinates (-1000 to 1000) into the view with the axes rotated: with
                // a 1080 by 1920 view, a face from (-200, -100) to (200, 100) gives an oval from
                // (486, 768) to (594, 1152).
                RectF oval = new RectF(width - (float) (f.rect.bottom + 1000) * (width / 2000.0f),
                        (float) (f.rect.left + 1000) * (height / 2000.0f),
                        width - (float) (f.rect.top + 1000) * (width / 2000.0f),
                        (float) (f.rect.right + 1000) * (height / 2000.0f));
                canvas.drawOval(oval, facesPaint);
            }
            if(System.currentTimeMillis() - faceTimeStamp > 500){
                facesInternal.clear();
            }
        }
    }

    /**
     * Reading re-arms firstSuggestion, so the next in-range suggestion overwrites the stored
     * value; the same holds for the Y getter.
     */
    public double getFirstSuggestionX() {
        firstSuggestion = true;
        return firstSuggestionX;
    }
    public double getFirstSuggestionY() {
        firstSuggestion = true;
        return firstSuggestionY;
    }

    /**
     * Number of faces in the most recent detection callback, not the number still drawn.
     */
    public int getFaceCount() {
        return  lastFaceCount;
    }
}
