/*
 * Shows the rating prompt and records the user's choice in the package's .rater preferences, which
 * RateUsDialog reads. A star rating of at least 4 sends the user to the store listing, while a
 * lower one switches to a feedback panel where a comment can be typed. The later and cancel
 * buttons store a reminder time or a do-not-show flag, and each onStop stores the reminder time
 * again. A saved rating and comment are sent as an analytics event by RateUsDialog on a later app
 * close.
 */
package com.prilatia.android.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.prilatia.android.R;

public class RateActivity extends Activity {

    /**
     * Ratings at or above this open the store; lower ratings lead to the feedback panel.
     */
    private static final float RANK_THRESHOLD = 4f;
    private SharedPreferences.Editor editor;
    /**
     * Last rating taken from the bar; stays 0 until the user changes the bar.
     */
    private float rank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getBoolean(R.bool.rater_test_mode);

        setContentView(R.layout.rate_app_dialog);

        // Sets up the analytics tracker and the switch events for this process.
        InnerTracker.init(this);

        String title = getString(R.string.rater_app_title);
        // Same preferences file name that RateUsDialog and the public rateApp build, so flags
        // written here steer later prompts.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".rater", MODE_PRIVATE);
        editor = prefs.edit();

        // Set message
        TextView messageTextView = findViewById(R.id.message);
        messageTextView.setText(String.format(getString(R.string.rate_message), title));

        //set rate later button
        Button rateLaterButton = findViewById(R.id.rateLater);
        rateLaterButton.setText(getString(R.string.rate_later));
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // RateUsDialog measures rater_days_before_reminding from this time.
                    editor.putLong(RateUsDialog.PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                    editor.commit();
                }
                finish();
            }
        });

        //set cancel button
        Button cancelButton = findViewById(R.id.cancel);
        cancelButton.setText(getString(R.string.rate_cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Outside test mode, appClosing stops prompting once this flag is set.
                    editor.putBoolean(RateUsDialog.PREF_DONT_SHOW, true);
                    editor.commit();
                }
                finish();
            }
        });

        //set rate now button
        final Button rateNowButton = findViewById(R.id.rate_now);
        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rank holds the last rating: 4 or 5 opens the store and stores the rating, while
                // lower values set the do-not-show flag and open the feedback panel.
                if (rank >= RANK_THRESHOLD) {
                    rateApp(getApplicationContext(), editor, true);
                    saveRating(rank, "");
                    finish();
                }else {
                    if (editor != null) {
                        editor.putBoolean(RateUsDialog.PREF_DONT_SHOW, true);
                        editor.commit();
                    }
                    openFeedbackPanel();
                }
            }
        });
        // The button stays unclickable until the first rating change enables it. This follows
        // setOnClickListener, which makes the view clickable.
        rateNowButton.setClickable(false);

        //star animation
        RatingBar ratingBar = findViewById(R.id.ratingBar);
        // Whole-star steps keep ratings to integers, so the int cast in saveRating loses nothing.
        ratingBar.setStepSize(1.0f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating of 4 or 5 goes straight to the store only while the button's alpha is
                // exactly 0; once its fade has begun, changes only update rank and wait for the
                // button.
                if (rating >= RANK_THRESHOLD && rateNowButton.getAlpha() == 0f) {
                    rateApp(getApplicationContext(), editor, true);
                    saveRating(rating, "");
                    finish();
                } else {
                    animateRateNowButton(1.0f);
                    rateNowButton.setClickable(true);
                    rateNowButton.setEnabled(true);
                    rank = rating;
                }
            }
            // Fades the button to the given alpha over 500 ms, then keeps pulsing it between 1 and
            // 0.3.
            private void animateRateNowButton(final float alpha) {
                rateNowButton.animate()
                        .alpha(alpha)
                        .setDuration(500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Ends the pulsing loop once the button is no longer shown.
                                if (rateNowButton.isShown())
                                    animateRateNowButton(alpha == 1f ? 0.3f : 1f);
                            }
                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            }
        });
    }

    private void saveRating(float rank, String rank_comment) {
        // Truncates the rating to an int; RateUsDialog sends it on the next app close and treats 0
        // as nothing saved.
        editor.putInt(RateUsDialog.PREF_RATE, (int) rank);
        // A null comment leaves any stored comment in place.
        if (rank_comment != null)
            editor.putString(RateUsDialog.PREF_RATE_COMMENT, rank_comment);
        editor.commit();
    }

    private void openFeedbackPanel(){
        findViewById(R.id.main_ranking_panel).setVisibility(View.GONE);
        findViewById(R.id.input_ranking_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel_input).setClickable(true);
        ((RatingBar) findViewById(R.id.ratingBar_static)).setRating(rank);
        findViewById(R.id.ratingBar_static).setEnabled(false);

        final EditText comments = findViewById(R.id.rank_comments);
        // The text present when the panel opens serves as the gray placeholder; later comparisons
        // against it tell a typed comment from the untouched hint.
        final String emptyText = comments.getText().toString();
        comments.setTextColor(Color.GRAY);
        comments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first touch on the untouched placeholder clears it and switches to black
                // text; returning false lets the EditText still handle the touch.
                if (comments.getText().toString().equals(emptyText)){
                    comments.setText("");
                    comments.setTextColor(Color.BLACK);
                }
                return false;
            }
        });

        Button sendButton = findViewById(R.id.send_input);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The untouched placeholder is no comment.
                String comment = comments.getText().toString();
                saveRating(rank, comment.equals(emptyText) ? "" : comment);
                finish();
            }
        });

        Button cancelInputButton = findViewById(R.id.cancel_input);
        cancelInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the comment still stores the rating, with an empty comment.
                saveRating(rank, "");
                finish();
            }
        });

        Button rateButton = findViewById(R.id.rate_us_on_google_play);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // click is false here, so the store opens without the delayed follow-up screen.
                rateApp(getApplicationContext(), editor, false);
                saveRating(rank, "");
                finish();
            }
        });
    }

    /**
     * Entry point for other screens: builds its own editor on the .rater preferences and opens the
     * store page with the delayed follow-up screen.
     */
    public static void rateApp(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".rater", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        rateApp(mContext, editor, true);
    }

    /**
     * Opens rater_market_url formatted with the package name, then marks rating as clicked. When
     * click is true, ScrollDownActivity starts 3000 ms later, from the main thread's queue.
     */
    private static void rateApp(Context mContext, SharedPreferences.Editor editor, boolean click){
        // The market URL resource is a format string that takes the package name; NEW_TASK is
        // needed because callers pass an application context, not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(mContext.getString(R.string.rater_market_url), mContext.getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        if (editor != null) {
            editor.putBoolean(RateUsDialog.PREF_RATE_CLICKED, true);
            editor.commit();
        }
        if (click) {
            final Intent i = new Intent(mContext, ScrollDownActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Posted to the main looper, so it runs after the calling activity has finished;
            // mContext stays referenced until then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(i);
                }
            }, 3000);
        }
    }

    @Override
    protected void onStop() {
        // Every stop, including after rating or cancelling, records a reminder time; a do-not-show
        // or rate-clicked flag still ends prompting before appClosing reads this time.
        editor.putLong(RateUsDialog.PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
        editor.commit();
        super.onStop();
    }
}
