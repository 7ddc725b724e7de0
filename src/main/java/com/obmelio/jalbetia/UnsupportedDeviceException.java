package com.obmelio.jalbetia;

/**
 * Thrown by PhiCamera.open when the SDK's native engine cannot run on this device.
 */
public class UnsupportedDeviceException extends Exception {

    UnsupportedDeviceException(String message) {
        super(message);
    }
}
