/*
 * Tracks the value of a named settings switch and reports changes as analytics events in the
 * category switch. switchState ignores values outside the subclass's label list, swaps the new
 * value into SharedPreferencesConfig under the action's name, and sends a +1 event for the new
 * value and, on a change, a -1 event for the old one.
 */
package com.prilatia.android.utils;

import android.content.Context;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Map;

public abstract class SwitchEvent {
    private final SharedPreferencesConfig mSharedPreferencesConfig;
    private Map<String,String> eventMap;

    public SwitchEvent(Context context) {
        mSharedPreferencesConfig = SharedPreferencesConfig.from(context);
        eventMap = new HitBuilders.EventBuilder()
                .setCategory("switch")
                .setAction("")
                .setLabel("")
                .build();
    }

    private String getName() {
        // Preference keys and event actions use the action lowercased with spaces as underscores,
        // so Auto Selfie becomes auto_selfie.
        return getAction().toLowerCase().replaceAll(" ", "_");
    }

    protected abstract String getAction();

    protected abstract List<String> getLabelValues();

    public synchronized void switchState(String value) {
        if (!getLabelValues().contains(value))
            return;

        String old_value = mSharedPreferencesConfig.getAndSetSwitchEventValue(getName(), value);
        if (old_value.equals("")) // first time value is set - just send event about this value
            InnerTracker.send(getMap(value, +1));
        else if (!old_value.equals(value)) { // value changed - update
            InnerTracker.send(getMap(value, +1));
            InnerTracker.send(getMap(old_value, -1));
        }
    }

    /**
     * Reuses the single event map, overwriting its action, label and value, +1 or -1, on each
     * call.
     */
    private Map<String, String> getMap(String label, int value) {
        eventMap.put("&ea", getName());
        eventMap.put("&el", label);
        eventMap.put("&ev", String.valueOf(value));
        return eventMap;
    }
}
