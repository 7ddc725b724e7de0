/*
 * Draws symmetry guide markers over the camera preview and places them from the coordinates
 * PhiCamera reports. onSizeChanged sets the centre and the middle-third bounds, and looks up the
 * four marker child views. onSymmetryChanged stores the coordinates, translates the two director
 * views, and then refreshes visibility. A marker pair is visible only while showSymmetry is set
 * and its coordinate lies strictly inside the middle third. Movement callbacks clear that flag
 * when motion starts and restore it from shared preferences when motion stops. All view updates
 * are posted through the context, which must therefore be an Activity.
 */
package com.prilatia.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.obmelio.jalbetia.PhiCamera;

public class SymmetryOverlayView extends RelativeLayout implements PhiCamera.SymmetryListener, PhiCamera.MovementListener {

    View    mSymmetryXDirector;
    View    mSymmetryXCenter;

    View    mSymmetryYDirector;
    View    mSymmetryYCenter;

    /**
     * Cast to Activity in every update method, so this view must be inflated with an Activity
     * context.
     */
    private Context context;
    private SharedPreferencesConfig sharedConfig;

    private int symmetryX;
    private int symmetryY;

    /**
     * centerX and top/bottom come from the height, because symmetryX is applied as a vertical
     * translation. centerY and left/right come from the width, because symmetryY is applied
     * horizontally.
     */
    private int centerX;
    private int centerY;

    private int top;
    private int left;

    private int right;
    private int bottom;

    private boolean showSymmetry;

    public SymmetryOverlayView(Context context) {
        super(context);
        init(context);
    }

    public SymmetryOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SymmetryOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.sharedConfig = SharedPreferencesConfig.from(context);
    }

    /**
     * The bounds are strict, so a coordinate exactly on top or bottom hides the markers. If the
     * views are not yet looked up, nothing happens.
     */
    public void updateSymmetryXVisibility() {

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mSymmetryXCenter != null) && (mSymmetryXDirector != null)) {

                    mSymmetryXCenter.setVisibility(showSymmetry && ((symmetryX > top) && (symmetryX < bottom)) ? View.VISIBLE : View.INVISIBLE);
                    mSymmetryXDirector.setVisibility(showSymmetry && ((symmetryX > top) && (symmetryX < bottom)) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    public void updateSymmetryYVisibility() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mSymmetryYCenter != null) && (mSymmetryYDirector != null)) {

                    mSymmetryYCenter.setVisibility(showSymmetry && ((symmetryY > left) && (symmetryY < right)) ? View.VISIBLE : View.INVISIBLE);
                    mSymmetryYDirector.setVisibility(showSymmetry && ((symmetryY > left) && (symmetryY < right)) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With h = 1800, centerX = 900, top = 600 and bottom = 1200. A symmetryX of 1000 then
        // moves the X director 100 px down, and its markers stay visible.
        centerX = h / 2;
        centerY = w / 2;

        left = w / 3;
        right = left * 2;

        top = h / 3;
        bottom = top * 2;

        // The children are looked up only on the first size change. Until then the fields are
        // null, and the update runnables skip their work through their null checks.
        if (this.mSymmetryXDirector == null) {
            this.mSymmetryXDirector = findViewById(R.id.image_symmetry_x_director);
            this.mSymmetryXCenter = findViewById(R.id.image_symmetry_x_center);
            this.mSymmetryYDirector = findViewById(R.id.image_symmetry_y_director);
            this.mSymmetryYCenter = findViewById(R.id.image_symmetry_y_center);
        }
    }

    @Override
    public void onSymmetryChanged(int x, int y) {
        // These fields are written on the calling thread and read later inside posted runnables,
        // which use whatever values are current when they run.
        symmetryX = x;
        symmetryY = y;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mSymmetryXDirector != null) && (mSymmetryYDirector != null)) {
                    mSymmetryXDirector.setTranslationY(symmetryX - centerX);
                    // The sign is inverted relative to the X director. With w = 1080, centerY =
                    // 540, so symmetryY = 700 gives translationX = -160 and moves the marker left.
                    mSymmetryYDirector.setTranslationX((centerY - symmetryY));
                }
            }
        });

        updateSymmetryXVisibility();
        updateSymmetryYVisibility();
    }

    public void setShowSymmetry(boolean show) {
        this.showSymmetry = show;

        updateSymmetryXVisibility();
        updateSymmetryYVisibility();
    }

    @Override
    public void onMoveStart() {
        setShowSymmetry(false);
    }

    @Override
    public void onMoveStopped() {
        // Visibility returns to the stored guidance preference, not to the value it had before the
        // movement began.
        setShowSymmetry(this.sharedConfig.getIsSymmetryGuidanceEnabled());
    }
}
