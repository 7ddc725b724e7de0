/*
 * Drives RateActivity through its rating branches. Each test builds the activity through its full
 * lifecycle and opens the same ".rater" preference file that the activity writes. It then sets the
 * rating bar, touches or clicks its views, and checks three things: the activities started, as
 * reported by started(); the stored keys "rate", "rate_clicked" and "dont_show_clicked"; and
 * whether the activity is finishing.
 */
package com.prilatia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.prilatia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RateActivity's rating branches: a high rating opens the store, a low one asks for comments. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    /**
     * started() reports an intent that carries data by its URI, so a store launch is matched
     * against this string.
     */
    private static final String STORE = "market://details?id=com.prilatia.android";

    private RateActivity mRate;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mRate = Robolectric.buildActivity(RateActivity.class).setup().get();
        // Prefs are read from the app package's ".rater" file, the one RateUsDialogTest also
        // drives.
        mPrefs = mRate.getSharedPreferences(mRate.getPackageName() + ".rater", Context.MODE_PRIVATE);
    }

    @Test
    public void aFirstHighRatingOpensTheStoreThenTheScrollHint() {
        ((RatingBar) mRate.findViewById(R.id.ratingBar)).setRating(5);
        // the hint follows 3 s later, and the screen is not held meanwhile
        assertEquals(list(STORE), started());
        // Moving the main looper's clock on by three seconds runs the delayed start. Because
        // started() removes what it reports, only the scroll-hint activity is left to see.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(list(ScrollDownActivity.class.getName()), started());
        assertEquals(5, mPrefs.getInt("rate", 0));
        assertTrue(mPrefs.getBoolean("rate_clicked", false));
        assertTrue(mRate.isFinishing());
    }

    @Test
    public void aLowRatingAsksForCommentsAndMayStillOpenTheStore() {
        // the hidden Rate now does nothing before a star is picked
        View rateNow = mRate.findViewById(R.id.rate_now);
        long now = SystemClock.uptimeMillis();
        // A raw down and up pair at (1,1) goes through the view's touch handling rather than
        // performClick, and the events are built with the current uptime.
        rateNow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rateNow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The ranking panel stays visible, which shows that the touch did not act as Rate now.
        assertEquals(View.VISIBLE, mRate.findViewById(R.id.main_ranking_panel).getVisibility());

        ((RatingBar) mRate.findViewById(R.id.ratingBar)).setRating(2);
        // A low rating on its own starts nothing.
        assertEquals(list(), started());
        mRate.findViewById(R.id.rate_now).performClick();
        assertTrue(mPrefs.getBoolean("dont_show_clicked", false));
        assertEquals(View.GONE, mRate.findViewById(R.id.main_ranking_panel).getVisibility());
        // The static bar repeats the picked rating, 2, on the comments panel.
        assertEquals(2f, ((RatingBar) mRate.findViewById(R.id.ratingBar_static)).getRating(), 0f);

        EditText comments = (EditText) mRate.findViewById(R.id.rank_comments);
        comments.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A tap on the comments box leaves its text empty.
        assertEquals("", comments.getText().toString());

        // Even after a low rating, this button opens the store, records the rating and finishes.
        mRate.findViewById(R.id.rate_us_on_google_play).performClick();
        assertEquals(list(STORE), started());
        assertEquals(2, mPrefs.getInt("rate", 0));
        assertTrue(mRate.isFinishing());
    }

    @Test
    public void cancelStopsFurtherPrompts() {
        // Cancel needs no rating first.
        mRate.findViewById(R.id.cancel).performClick();
        assertTrue(mPrefs.getBoolean("dont_show_clicked", false));
        assertTrue(mRate.isFinishing());
    }

    /** The activities started so far, in order: a view's URI, or else the class name. */
    private static List<String> started() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Each poll removes the intent it returns, so a later call reports only the starts made
        // since this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Inserting at the front puts the polled intents in the reverse of the order the
            // shadow returned them. Data present means a store URI is reported; otherwise the
            // target class name is.
            started.add(0, intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * With no arguments it gives an empty list, which matches a started() call that found no
     * starts.
     */
    private static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
