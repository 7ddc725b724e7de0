/*
 * Decides, at app close, whether to open RateActivity, based on counters in the package's .rater
 * preferences. appClosing first sends any stored rating as an analytics event, then, outside test
 * mode, stops if the user declined or already rated. It counts launches, resets the count and
 * crash flag when the version code changes, and records the first launch time. The prompt opens
 * only with no crash recorded and enough launches, elapsed days and pictures taken, and, after a
 * reminder press, enough days since that press. appCrashed sets the crash flag that holds the
 * prompt back.
 */
package com.prilatia.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prilatia.android.R;
import com.prilatia.android.config.SharedPreferencesConfig;

@SuppressWarnings({"ConstantConditions", "privatefield"})
public class RateUsDialog {
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    private final static String PREF_DATE_FIRST_LAUNCHED = "date_first_launch";
    private final static String PREF_APP_CRASHED = "app_crashed";
    private final static String PREF_APP_VERSION_CODE = "versioncode";
    protected static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_clicked";
    protected static final String PREF_RATE = "rate";
    protected static final String PREF_DONT_SHOW = "dont_show_clicked";
    protected static final String PREF_RATE_CLICKED = "rate_clicked";
    protected static final String PREF_RATE_COMMENT = "rate_comment";
    // Returned by appClosing; set to true when the prompt is opened on the counter-based path.
    private static boolean continueWithClosing = false;

    public static boolean appClosing(final Context mContext){

        boolean testMode = mContext.getResources().getBoolean(R.bool.rater_test_mode);

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".rater", Context.MODE_PRIVATE);
        // Runs before any early return, so a saved rating is sent on every close even when no
        // prompt follows.
        sendSavedData(prefs);
        if (!testMode) {
            // Never prompt again once the user declined or already rated
            if (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false))
                return false;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Test mode skips all counters and conditions and opens the prompt on every close.
        if(testMode){
            showRateDialog(mContext, editor);
            return true;
        }
        // Get preference variables
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        long picture_taken_count = SharedPreferencesConfig.from(mContext).getPictureCounter();
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        boolean crashed = prefs.getBoolean(PREF_APP_CRASHED, false);
        long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

        // reset launch count and crash flag after version update
        try {
            // If this lookup throws, the empty catch leaves the count, the crash flag and the
            // stored version code unchanged.
            int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            // Example: a stored code of 0 against an installed 12 resets launch_count to 0 before
            // the increment below, so this close counts as launch 1.
            if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != versionCode) {
                crashed = false;
                launch_count = 0;
                editor.putBoolean(PREF_APP_CRASHED, false);
            }
            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
        } catch (Exception e) {
        }

        // Increment launch counter
        launch_count++;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Set the date when the 1st launch took place, if was not set yet
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }

        if (!crashed && launch_count >= mContext.getResources().getInteger(R.integer.rater_launches_until_prompt)) {
            // Days from the integer resource become milliseconds, with the final multiplication by
            // 1000L done in long; 3 days gives 259,200,000 ms.
            long millisecondsToWait = mContext.getResources().getInteger(R.integer.rater_days_until_prompt) * 24 * 60 * 60 * 1000L;
            // and if the designated number of days have passed
            if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
                if (picture_taken_count >= mContext.getResources().getInteger(R.integer.rater_pictures_until_prompt)){
                    // With no reminder press the prompt opens now; after one, a further
                    // rater_days_before_reminding must pass since that press.
                    if (date_reminder_pressed == 0){
                        continueWithClosing = true;
                        showRateDialog(mContext, editor);
                    }
                    else{
                        millisecondsToWait = mContext.getResources().getInteger(R.integer.rater_days_before_reminding) * 24 * 60 * 60 * 1000L;
                        if (System.currentTimeMillis() >= date_reminder_pressed + millisecondsToWait){
                            continueWithClosing = true;
                            showRateDialog(mContext, editor);
                        }
                    }
                }
            }
        }
        // Commit changes
        editor.commit();
        return continueWithClosing;
    }

    private static void sendSavedData(SharedPreferences prefs) {
        int rate = prefs.getInt(PREF_RATE, 0);
        String rate_comment = prefs.getString(PREF_RATE_COMMENT, "");
        // 0 means nothing saved; after sending, the rating and comment are reset so the same
        // values are not sent on the next close.
        if(rate != 0){
            InnerTracker.sendRateEvent(rate, rate_comment);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_RATE, 0);
            editor.putString(PREF_RATE_COMMENT, "");
            editor.commit();
        }
    }

    public static void appCrashed(final Context mContext) {
        boolean testMode = mContext.getResources().getBoolean(R.bool.rater_test_mode);
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".rater", Context.MODE_PRIVATE);
        boolean dont_show = prefs.getBoolean(PREF_DONT_SHOW, false);
        boolean rate_clicked = prefs.getBoolean(PREF_RATE_CLICKED, false);
        // Outside test mode the crash flag is set only while the user could still be prompted.
        if (testMode || (!dont_show && !rate_clicked))
            prefs.edit().putBoolean(PREF_APP_CRASHED, true).apply();
    }

    @SuppressLint("NewApi")
    private static void showRateDialog(final Context mContext, SharedPreferences.Editor editor) {
        Intent i = new Intent(mContext, RateActivity.class);
        // Keeps the prompt out of the recents list and returns to the home screen when its task
        // ends.
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        mContext.startActivity(i);
    }
}
