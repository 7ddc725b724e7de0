/*
 * Drives MainActivity through whole launches and leaves to check what happens as the screen goes
 * away: the rate prompt and the rating it reports, the low-battery exit dialog, usage analytics,
 * and releasing the success sound. Each test builds its activity with start(), which replaces
 * mController, so tearDown only has to close the last one. Analytics are checked with hits(),
 * which polls the log until a matching hit appears or a deadline passes.
 */
package com.prilatia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.device.Device;
import com.prilatia.android.utils.RateActivity;
import com.prilatia.android.utils.RateUsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt on leaving, low battery and usage events, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLeavingTest {

    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        // Static state outlives each Robolectric test, so the cached config and the closing flag
        // are reset before every test to keep one test's values out of the next.
        ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sSPInstance", null);
        ReflectionHelpers.setStaticField(RateUsDialog.class, "continueWithClosing", false);
        Device.install();
    }

    @After
    public void tearDown() {
        // Some tests already destroy their activity themselves; this check skips a second destroy
        // for them.
        if (!mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
        // The rating flow can set this flag, so it is cleared again for the next test.
        ReflectionHelpers.setStaticField(RateUsDialog.class, "continueWithClosing", false);
    }

    @Test
    public void leavingPromptsForARatingThatTheNextLeaveReports() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the rater's stored version, launch count and first-launch date; with the five
        // pictures below, the test expects leaving to make the prompt due.
        app.getSharedPreferences(app.getPackageName() + ".rater", Context.MODE_PRIVATE).edit()
                .putInt("versioncode", 1).putLong("launch_count", 6).putLong("date_first_launch", 1).commit();
        for (int i = 0; i < 5; i++) {
            SharedPreferencesConfig.from(app).incrementPictureCounter();
        }
        MainActivity main = start();
        // Pausing is the leave: the activity is expected to finish and to have started
        // RateActivity.
        mController.pause();
        assertTrue(main.isFinishing());
        // Intents started before the prompt are consumed and dropped by the search.
        Intent prompt = startedActivity(RateActivity.class.getName());
        assertNotNull(prompt);
        mController.stop().destroy();

        // The prompt is opened from the intent MainActivity sent, so its extras are the ones the
        // real flow built.
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        rate.findViewById(R.id.rate_now).performClick();
        // A rating of 2 is expected to ask for a comment rather than close at once.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.input_ranking_panel).getVisibility());
        ((EditText) rate.findViewById(R.id.rank_comments)).setText("more zoom");
        rate.findViewById(R.id.send_input).performClick();
        assertTrue(rate.isFinishing());

        // The rating is reported on the next launch and leave, so exactly one hit must carry the
        // comment text and value 2.
        start();
        mController.pause().stop().destroy();
        assertEquals(1, hits("&ea=rate", "&el=more zoom", "&ev=2"));
    }

    @Test
    public void lowBatteryShowsADialogThenExits() {
        MainActivity main = start();
        // The level is out of a scale of 100, so 2 percent must not raise the dialog, while 1
        // percent must.
        batteryAt(main, 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        batteryAt(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Battery too low. Exiting the app.", shadowOf(dialog).getMessage().toString());
        dialog.onBackPressed();
        // Back does not dismiss the dialog; only its negative button goes on to exit.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void usageEventsReachTheAnalytics() {
        start();
        mController.pause().stop().destroy();
        // One launch and leave must send each of these three events exactly once.
        assertEquals(1, hits("&ea=app_activated", "&ec=app_activated"));
        assertEquals(1, hits("&ea=auto_selfie", "&ec=switch", "&el=on", "&ev=1"));
        assertEquals(1, hits("&ea=multi_object", "&ec=switch", "&el=off", "&ev=1"));
    }

    /** DynamicOverlayView's success sound goes with the screen. */
    @Test
    public void leavingReleasesTheSuccessSound() {
        // The SoundPool is read from the overlay's private field before the screen goes away.
        SoundPool sounds = ReflectionHelpers.getField(start().mDynamicOverlayView, "sounds");
        mController.pause().stop().destroy();
        // The pool's private state field must read released once the activity is destroyed.
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(sounds, "mState"));
    }

    private MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Device.showSurface(mController.get());
        return mController.get();
    }

    private static void batteryAt(Context context, int level) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Idling the main looper delivers the broadcast to the activity's receivers before the
        // caller checks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent startedActivity(String className) {
        Intent intent;
        // Each call removes the next started intent from the queue, so the search consumes intents
        // up to the match; it returns null once the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The number of analytics hits (the stand-in's tracker logs each under "GAv4") holding all the
     * parts, once at least one is there (the tracker starts on its own thread; 10 s at most).
     */
    static int hits(String... parts) {
        long end = System.nanoTime() + 10_000_000_000L;
        // The count restarts at zero on each pass, so a hit is never counted twice.
        int count;
        do {
            count = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                boolean all = true;
                for (String part : parts) {
                    // With no parts, every logged hit counts as a match.
                    all &= item.msg.contains(part);
                }
                count += all ? 1 : 0;
            }
        } while (count == 0 && System.nanoTime() < end && sleep());
        return count;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(10);
            return true;
        } catch (InterruptedException e) {
            // An interrupt ends the wait; the exception clears the thread's interrupt flag.
            return false;
        }
    }
}
