/*
 * Animates a view's size by writing interpolated widths and heights into its LayoutParams on each
 * frame and then requesting a layout, so the parent lays the view out again at each step.
 */
package com.prilatia.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view's LayoutParams width and height from one size to another over the animation.
 */
public class ResizeViewAnimation extends Animation {

    private final View mView;
    private final int mFromWidth;
    private final int mFromHeight;
    private final int mToWidth;
    private final int mToHeight;

    public ResizeViewAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // Linear step from the start size to the end size, truncated by the int cast; for example,
        // a width going from 100 to 300 at interpolatedTime 0.25 gives 100 + 200 * 0.25 = 150.
        params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    /**
     * Returns true because the view's layout bounds change, not only its drawing.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
