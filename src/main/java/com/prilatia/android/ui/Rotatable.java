package com.prilatia.android.ui;

/**
 * A view or view holder that turns its content with the device.
 */
public interface Rotatable {

    /**
     * Turns the content clockwise by degrees (0, 90, 180 or 270, plus 90 on tablets), the same
     * angle the overlay's buttons take.
     */
    void setOrientation(int degrees, boolean animate);
}
