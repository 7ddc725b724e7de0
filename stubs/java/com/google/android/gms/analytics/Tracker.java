// Stand-in for Google Play services analytics (not served here): a tracker that writes each hit,
// with the fields set on it, to the log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String TAG = "GAv4";

    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker() {
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void enableAutoActivityTracking(boolean enabled) {
        set("&aat", enabled ? "1" : "0");
    }

    /** Writes the hit, its own keys over the tracker's fields, to the log in key order. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
