/*
 * Contract for showing the UI overlay, clearing notifications and toggling the overlay.
 */
package com.prilatia.android;

public interface UiController {

    UIControllersOverlay getUIOverlay();

    void clearNotifications();
    void toggleJalbetiaOverlay(boolean isHide);
}
