package com.prilatia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The scene notification: the scene icon and its text in a row. It turns about its centre with
 * the device.
 */
public class RotateScenesLayout extends LinearLayout implements Rotatable {

    public RotateScenesLayout(Context context) {
        super(context);
    }

    public RotateScenesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns at once; the callers pass animate false.
     */
    @Override
    public void setOrientation(int degrees, boolean animate) {
        setRotation(degrees);
    }
}
