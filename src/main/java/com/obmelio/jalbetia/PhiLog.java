package com.obmelio.jalbetia;

import android.util.Log;

/**
 * The SDK's log: android.util.Log, silent unless the show-log parameter is on.
 */
class PhiLog {

    static volatile boolean showLog;

    static void d(String tag, String msg) {
        if (showLog) {
            Log.d(tag, msg);
        }
    }

    static void i(String tag, String msg) {
        if (showLog) {
            Log.i(tag, msg);
        }
    }
}
