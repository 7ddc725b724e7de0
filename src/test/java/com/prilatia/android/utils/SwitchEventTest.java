/*
 * Checks the analytics hits sent by switch events and by InnerTracker. Hits are read from the
 * Robolectric log under the tag "GAv4": hits() keeps only messages in the "switch" category and
 * reduces each to its action, label and value, while count() searches every message. InnerTracker
 * initializes on another thread, so initTracker() polls its static fields until the tracker
 * exists, the initialized flag is set and the queue is empty. The queue test sets those statics
 * back by reflection so that events are sent before initialization and must be held in the queue
 * until it completes.
 */
package com.prilatia.android.utils;

import android.app.Activity;

import com.prilatia.android.config.SharedPreferencesConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import static org.junit.Assert.assertEquals;

/** SwitchEvent's hits, and InnerTracker's queue before its initialization completes. */
@RunWith(RobolectricTestRunner.class)
public class SwitchEventTest {

    private Activity mContext;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sSPInstance", null);
        mContext = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aFirstValueCountsOneAndAChangeMovesTheCount() {
        initTracker();
        // The name "Auto Selfie" is sent as the action auto_selfie.
        OnOffSwitchEvent selfie = new OnOffSwitchEvent(mContext, "Auto Selfie");
        selfie.switchOnOff(true);
        assertEquals(list("&ea=auto_selfie &el=on &ev=1"), hits());
        // Repeating the current value sends no hit.
        selfie.switchOnOff(true);
        assertEquals(1, hits().size());
        // A change sends two hits: +1 for the new value and -1 for the old one.
        selfie.switchOnOff(false);
        assertEquals(list("&ea=auto_selfie &el=on &ev=1", "&ea=auto_selfie &el=off &ev=1",
                "&ea=auto_selfie &el=on &ev=-1"), hits());

        EnumSwitchEvent<SharedPreferencesConfig.QuickShareChannel> share = new EnumSwitchEvent<>(mContext,
                "quick_share", SharedPreferencesConfig.QuickShareChannel.values());
        share.switchState("SNAPCHAT");
        // This state adds no switch hit, so the count stays at three.
        assertEquals(3, hits().size());
        share.switchState(SharedPreferencesConfig.QuickShareChannel.FACEBOOK.name());
        // The log keeps the earlier hits, so FACEBOOK's hit is the fourth.
        assertEquals("&ea=quick_share &el=FACEBOOK &ev=1", hits().get(3));
    }

    @Test
    public void eventsSentBeforeInitializationAreFlushedOnce() throws InterruptedException {
        // With the flag false and no tracker, the events below cannot be sent and are queued.
        ReflectionHelpers.setStaticField(InnerTracker.class, "wasInitialized", false);
        ReflectionHelpers.setStaticField(InnerTracker.class, "mTracker", null);
        InnerTracker.sendRateEvent(3, "queued");
        // simple events queued one after the other each keep their own action
        ReflectionHelpers.setStaticField(InnerTracker.class, "simpleEventMap", new HashMap<String, String>());
        InnerTracker.sendSimple("first");
        InnerTracker.sendSimple("second");
        assertEquals(0, ShadowLog.getLogsForTag("GAv4").size());
        initTracker();
        InnerTracker.sendRateEvent(4, "sent");
        // Four hits in all: the queued rate event, the two queued simple events and the rate event
        // sent after initialization. Each appears once, so the queue is not flushed twice.
        assertEquals(4, ShadowLog.getLogsForTag("GAv4").size());
        assertEquals(1, count("&el=queued"));
        assertEquals(1, count("&el=sent"));
        assertEquals(1, count("&ea=first"));
        assertEquals(1, count("&ea=second"));
    }

    /**
     * Initializes the tracker and waits (10 s at most) for its thread to complete: the queue is
     * empty while no flush holds its lock.
     */
    private void initTracker() {
        InnerTracker.init(mContext);
        Object locker = ReflectionHelpers.getStaticField(InnerTracker.class, "queueLocker");
        Queue<?> queue = ReflectionHelpers.getStaticField(InnerTracker.class, "queue");
        // The deadline uses nanoTime, which is monotonic, so a change to the wall clock cannot cut
        // the wait short or stretch it.
        long end = System.nanoTime() + 10_000_000_000L;
        boolean flushed = false;
        // All three conditions must hold: a tracker exists, initialization is flagged and an empty
        // queue has been seen.
        while (ReflectionHelpers.getStaticField(InnerTracker.class, "mTracker") == null
                || !(Boolean) ReflectionHelpers.getStaticField(InnerTracker.class, "wasInitialized") || !flushed) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the tracker did not start");
            }
            Thread.yield();
            // The queue is read under its own lock, so an empty result is never taken in the
            // middle of a flush.
            synchronized (locker) {
                flushed = queue.isEmpty();
            }
        }
    }

    /** The switch hits so far, each as its action, label and value. */
    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("&ec=switch")) {
                hits.add(field(item.msg, "&ea") + " " + field(item.msg, "&el") + " " + field(item.msg, "&ev"));
            }
        }
        return hits;
    }

    private static String field(String hit, String key) {
        // Returns the "key=value" text up to the next comma or, for the last field, up to the
        // closing brace, for example "&ea=auto_selfie".
        int start = hit.indexOf(key + "=");
        int end = hit.indexOf(',', start);
        return hit.substring(start, end < 0 ? hit.indexOf('}', start) : end);
    }

    private static int count(String part) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Counts log messages, not occurrences: a message holding the part twice still adds
            // one.
            count += item.msg.contains(part) ? 1 : 0;
        }
        return count;
    }

    private static List<String> list(String... hits) {
        List<String> list = new ArrayList<>();
        // Keeps the hits in the order given, to compare with hits(), which keeps log order.
        for (String hit : hits) {
            list.add(hit);
        }
        return list;
    }
}
