package com.prilatia.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.prilatia.android.ui.dialogfragment.ParentClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The container of the settings, menu and quick-share panels. It turns the panels it holds to
 * the device orientation, laying them out in the turned frame when the device is sideways. A
 * touch that lands outside every panel is reported to the ParentClickListeners and is not
 * consumed, so it still reaches the views below; a touch on a panel's blank area is consumed.
 */
public class RotateDialogsLayout extends FrameLayout implements Rotatable {

    private final List<ParentClickListener> mParentClickListeners = new ArrayList<ParentClickListener>();
    private int mOrientation;

    public RotateDialogsLayout(Context context) {
        super(context);
    }

    public RotateDialogsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addParentClickListener(ParentClickListener listener) {
        mParentClickListeners.add(listener);
    }

    public void removeParentClickListener(ParentClickListener listener) {
        mParentClickListeners.remove(listener);
    }

    /**
     * Turns the panels at once; the callers pass animate false.
     */
    @Override
    public void setOrientation(int degrees, boolean animate) {
        mOrientation = degrees;
        requestLayout();
    }

    private boolean isSideways() {
        return mOrientation % 180 != 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSideways()) {
            // The panels are measured in the turned frame, then the layout keeps its own size.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isSideways()) {
            int width = right - left;
            int height = bottom - top;
            // Lay out in a height x width frame, then centre that frame in this layout.
            super.onLayout(changed, 0, 0, height, width);
            int shift = (width - height) / 2;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.offsetLeftAndRight(shift);
                child.offsetTopAndBottom(-shift);
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
        // Each panel turns about its centre.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotation(mOrientation);
        }
    }

    /**
     * Reached only when no panel took the touch. A press outside every panel tells the listeners
     * and lets the touch go on below; any other touch stays here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnPanel(event.getX(), event.getY())) {
            // Listeners may remove themselves while being told.
            for (ParentClickListener listener : new ArrayList<ParentClickListener>(mParentClickListeners)) {
                listener.onParentClicked();
            }
            return false;
        }
        return true;
    }

    private boolean isOnPanel(float x, float y) {
        Matrix inverse = new Matrix();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // Into the child's own, unturned coordinates.
            float[] point = {x - child.getLeft(), y - child.getTop()};
            child.getMatrix().invert(inverse);
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
