/*
 * Sends analytics hits through one static Google Analytics tracker and sets up the app's switch
 * events. init starts a background thread that creates and configures the tracker when Play
 * Services are available, then sets wasInitialized and flushes any queued hits. Meanwhile the
 * calling thread builds the shared simple event map and the switch event objects. send delivers
 * hits directly once initialization has finished with a tracker, and before that it queues them
 * under queueLocker. sendSimple and sendRateEvent build event maps and route them through send.
 */
package com.prilatia.android.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.prilatia.android.R;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayDeque;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class InnerTracker {

    public static OnOffSwitchEvent defaultAppSwitchEvent;
    public static OnOffSwitchEvent autoSelfieSwitchEvent;
    public static OnOffSwitchEvent peripheralObjectsSwitchEvent;
    public static OnOffSwitchEvent multiObjectSwitchEvent;
    public static OnOffSwitchEvent sdCardSwitchEvent;
    public static EnumSwitchEvent quickShareSwitchEvent;

    private static final String flurry = "YOUR_FLURRY_API_KEY";

    private static Tracker mTracker;

    private static String android_id;
    private static String versionName;
    private static Map<String, String> simpleEventMap;
    private static Activity activity;
    /**
     * Holds hits sent before the init thread finishes; guarded by queueLocker and drained by that
     * thread.
     */
    private static Queue<Map<String, String>> queue = new ArrayDeque<>();
    private static boolean wasInitialized = false;
    /**
     * Cleared by the init thread when Play Services are unavailable, so queued hits are then
     * removed and discarded instead of sent.
     */
    private static boolean mainTrackerAvailable = true;
    private static boolean secondaryTrackerAvailable = true;
    private static final Object queueLocker = new Object();

    public static void init(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread; on any result other than SUCCESS no tracker is
                // created, and once wasInitialized is set, send drops every hit while mTracker is
                // null.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
                        == ConnectionResult.SUCCESS) {
                    mTracker = GoogleAnalytics.getInstance(activity).newTracker(1);
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.enableAutoActivityTracking(true);

                    try {
                        PackageInfo pInfo = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0);
                        // If the package lookup fails, versionName keeps its previous value, null
                        // on a first call, and that value is passed to setAppVersion.
                        if (pInfo != null)
                            versionName = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    mTracker.setScreenName(activity.getPackageName());
                    mTracker.setAppName("Camera51");
                    mTracker.setAppVersion(versionName);

                    // The tracking id comes from a string resource and is set as the &tid
                    // parameter on this tracker, so later hits carry it.
                    mTracker.set("&tid", activity.getString(R.string.ga_trackingId));

                    // Set after the tracker is configured, so send switches from queueing to
                    // direct sending only once the tracker is ready.
                    wasInitialized = true;
                }else {
                    mainTrackerAvailable = false;
                    wasInitialized = true;
                }

                // flush events queued before initialization finished
                synchronized (queueLocker) {
                    // Draining empties the queue either way; without a main tracker each event is
                    // removed and dropped.
                    while (!queue.isEmpty()) {
                        Map<String, String> queuedEvent = queue.remove();
                        if (mainTrackerAvailable) {
                            mTracker.send(queuedEvent);
                        }
                    }
                }
            }
        }).start();

        InnerTracker.activity = activity;

        android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This base map is shared and overwritten by both sendSimple overloads, which send a copy
        // of it, so a queued event keeps its own action. Its label is the device's ANDROID_ID.
        simpleEventMap = new HitBuilders.EventBuilder()
                .setCategory("event")
                .setAction("")
                .setLabel(android_id)
                .build();

        defaultAppSwitchEvent = new OnOffSwitchEvent(activity, "default_camera_app");
        autoSelfieSwitchEvent = new OnOffSwitchEvent(activity, "auto_selfie");
        peripheralObjectsSwitchEvent = new OnOffSwitchEvent(activity, "peripheral_objects");
        multiObjectSwitchEvent = new OnOffSwitchEvent(activity, "multi_object");
        sdCardSwitchEvent = new OnOffSwitchEvent(activity, "sd_card");

        // The labels of this event are the toString text of every QuickShareChannel value.
        quickShareSwitchEvent = new EnumSwitchEvent<>(activity, "quick_share",
                SharedPreferencesConfig.QuickShareChannel.values());
    }

    public static void send(Map<String, String> map) {
        // Three outcomes: after init with a tracker the hit goes out now; before init it is queued
        // while either availability flag is set; after init with no tracker it is dropped.
        if (wasInitialized && mTracker != null) {
            try {
                mTracker.send(map);
            } catch (ConcurrentModificationException e) {
                // drop current event
            }
        } else if (!wasInitialized && (mainTrackerAvailable || secondaryTrackerAvailable)) {
            synchronized (queueLocker) {
                queue.add(map);
            }
        }
    }

    public static void sendSimple(String action) {
        if (simpleEventMap != null) {
            // The category is reset to "event" because the two-argument overload may have left its
            // own category in the shared map.
            simpleEventMap.put("&ec", "event");
            simpleEventMap.put("&ea", action);
            send(new HashMap<>(simpleEventMap));
        }
    }

    public static void sendSimple(String category, String action) {
        if (simpleEventMap != null) {
            simpleEventMap.put("&ec", category);
            simpleEventMap.put("&ea", action);
            send(new HashMap<>(simpleEventMap));
        }
    }

    public static void sendRateEvent(float rank, String rank_comment) {
        // Builds a fresh map with category and action "rate", the comment as label and the rating
        // cast to a long, so 3.9 would become 3.
        Map<String, String> ret = new HitBuilders.EventBuilder()
                .setCategory("rate")
                .setAction("rate")
                .setLabel(rank_comment)
                .setValue((long) rank)
                .build();
        send(ret);
    }
}
