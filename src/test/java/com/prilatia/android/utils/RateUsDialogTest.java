/*
 * Drives RateUsDialog.appClosing through prompted(), which reports whether that closing started
 * RateActivity. The state that decides this lives in two preference files. The ".rater" file holds
 * launch_count, versioncode, the dates and the clicked flags. The app's configuration file holds
 * the picture counter. Instead of waiting, the tests move stored dates into the past with setAgo
 * and write counters directly. Each test clears SharedPreferencesConfig's shared instance and
 * RateUsDialog's continueWithClosing flag before it starts, so state from another test does not
 * carry over.
 */
package com.prilatia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.prilatia.android.R;
import com.prilatia.android.config.SharedPreferencesConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RateUsDialog's thresholds: 7 launches, 3 days, 5 pictures, 3 days after "later" (res/values/rater.xml). */
@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {

    private static final Duration THREE_DAYS = Duration.ofDays(3);
    /**
     * One minute short of three days, so the day threshold is just missed.
     */
    private static final Duration ALMOST_THREE_DAYS = THREE_DAYS.minusMinutes(1);

    private Activity mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // The config's shared instance is cleared so that a new one is built for this test's
        // activity.
        ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sSPInstance", null);
        ReflectionHelpers.setStaticField(RateUsDialog.class, "continueWithClosing", false);
        mContext = Robolectric.buildActivity(Activity.class).setup().get();
        mPrefs = mContext.getSharedPreferences(mContext.getPackageName() + ".rater", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(RateUsDialog.class, "continueWithClosing", false);
    }

    @Test
    public void promptsOnlyOnceLaunchesDaysAndPicturesAreAllReached() {
        setPictures(5);
        // The first closing counts launch 1 and stamps date_first_launch with now, so the days are
        // not yet reached.
        assertFalse(prompted(mContext));
        assertTrue(mPrefs.getLong("date_first_launch", 0) > 0);
        setAgo("date_first_launch", THREE_DAYS);
        // Closings 2 to 6 stay below seven launches; the seventh closing, next, is the first to
        // prompt.
        for (int launch = 2; launch <= 6; launch++) {
            assertFalse("launch " + launch, prompted(mContext));
        }
        assertTrue(prompted(mContext));

        // The launch count is already past seven here, so each closing below is decided by the
        // days and the pictures alone.
        setAgo("date_first_launch", ALMOST_THREE_DAYS);
        assertFalse(prompted(mContext));
        setAgo("date_first_launch", THREE_DAYS);
        setPictures(4);
        assertFalse(prompted(mContext));
        setPictures(5);
        assertTrue(prompted(mContext));
    }

    @Test
    public void laterWaitsItsDaysAndDeclinedOrRatedNeverPromptAgain() {
        ready();
        // ready() leaves six launches, so this closing makes the seventh, and only the reminder
        // date can hold the prompt back.
        setAgo("date_reminder_clicked", ALMOST_THREE_DAYS);
        assertFalse(prompted(mContext));
        setAgo("date_reminder_clicked", THREE_DAYS);
        assertTrue(prompted(mContext));

        mPrefs.edit().putBoolean("dont_show_clicked", true).commit();
        assertFalse(prompted(mContext));
        mPrefs.edit().putBoolean("dont_show_clicked", false).putBoolean("rate_clicked", true).commit();
        assertFalse(prompted(mContext));
    }

    @Test
    public void aCrashBlocksPromptsUntilANewVersionRestartsTheCount() {
        ready();
        RateUsDialog.appCrashed(mContext);
        assertFalse(prompted(mContext));
        // A version code of 99 makes the next closing treat the app as a new version. It clears
        // app_crashed and restarts launch_count at 1 instead of continuing from 10, so seven
        // launches are needed again.
        mPrefs.edit().putInt("versioncode", 99).putLong("launch_count", 10).commit();
        assertFalse(prompted(mContext));
        assertFalse(mPrefs.getBoolean("app_crashed", true));
        assertEquals(1, mPrefs.getLong("launch_count", 0));
    }

    @Test
    public void testModePromptsEveryTimeAndCountsNothing() {
        // Setting dont_show beforehand means the prompts below can come only from test mode.
        mPrefs.edit().putBoolean("dont_show_clicked", true).commit();
        // The wrapper's resources answer true for rater_test_mode and pass every other boolean
        // through to the real resources.
        Context testMode = new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.rater_test_mode || super.getBoolean(id);
                    }
                };
            }
        };
        assertTrue(prompted(testMode));
        assertTrue(prompted(testMode));
        // In test mode no closing stores a launch count.
        assertFalse(mPrefs.contains("launch_count"));
    }

    /** Launches, days and pictures all reached, as the next appClosing counts them. */
    private void ready() {
        setPictures(5);
        // Six stored launches, so the next closing counts the seventh. Version code 1 does not
        // reset the count, as the later test's prompt after ready() shows.
        mPrefs.edit().putInt("versioncode", 1).putLong("launch_count", 6).commit();
        setAgo("date_first_launch", THREE_DAYS);
    }

    private void setAgo(String key, Duration ago) {
        // The stored time is now minus the given span in milliseconds; for THREE_DAYS that is
        // 259,200,000 ms earlier.
        mPrefs.edit().putLong(key, System.currentTimeMillis() - ago.toMillis()).commit();
    }

    private void setPictures(int count) {
        // The picture counter lives in the app's configuration file under the config's own key,
        // not in the ".rater" file.
        mContext.getSharedPreferences("preferences_application_configurations", Context.MODE_PRIVATE).edit()
                .putInt(SharedPreferencesConfig.PREFERENCES_KEY_PICTURE_COUNTER, count).commit();
    }

    /** Leaves the app once: whether RateActivity was started. */
    private static boolean prompted(Context context) {
        RateUsDialog.appClosing(context);
        // Only the newest started intent is checked, and it is removed, so each call sees only its
        // own closing's start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started != null && RateActivity.class.getName().equals(started.getComponent().getClassName());
    }
}
