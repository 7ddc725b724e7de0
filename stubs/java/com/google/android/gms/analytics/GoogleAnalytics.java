// Stand-in for Google Play services analytics (not served here): only what the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource id is not read: the stand-in keeps no configuration. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
