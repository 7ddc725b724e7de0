/*
 * Base for the camera-screen tests. Each test starts with the app's static preferences and
 * share-channel fields cleared and Device.install run. It then launches MainActivity through
 * launch and acts on it with click, tapAt, advance or shootForReview, which run the main looper
 * after each step. launch fills mController and mActivity, which the other instance helpers read,
 * so it must come first. tearDown destroys the activity, clears the statics again and unpauses the
 * Choreographer.
 */
package com.prilatia.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.device.Device;
import com.prilatia.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen under the device stand-in, with the helpers the screen tests share. */
@SuppressWarnings("deprecation")
abstract class CameraScreenCase {

    /**
     * Null until launch; tearDown destroys the activity only when it is set.
     */
    ActivityController<MainActivity> mController;
    MainActivity mActivity;

    @Before
    public void setUpScreen() {
        resetStatics();
        Device.install();
    }

    @After
    public void tearDownScreen() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        resetStatics();
        // Undoes any test's pausing of the Choreographer, a static setting that would otherwise
        // carry into the next test.
        ShadowChoreographer.setPaused(false);
    }

    /** The preferences and the installed share apps are kept in statics of the app. */
    static void resetStatics() {
        // Cleared by reflection both before and after each test, so values left by one test do not
        // reach the next.
        ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sSPInstance", null);
        ReflectionHelpers.setStaticField(Utils.class, "availableQuickShareChannels", null);
    }

    /** Where the app saves pictures and videos. */
    static File cameraDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    static SharedPreferencesConfig prefs() {
        return SharedPreferencesConfig.from(RuntimeEnvironment.getApplication());
    }

    static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Intent captureIntent(File out) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A file Uri in EXTRA_OUTPUT, with the intent made explicit to MainActivity so Robolectric
        // builds that activity from it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        return intent;
    }

    MainActivity launch(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        Device.showSurface(mActivity);
        // Each call pops one started intent; draining them all here leaves later nextStarted calls
        // with only what the test itself starts.
        while (nextStarted() != null) {
            // the permission request of the start
        }
        return mActivity;
    }

    MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    Camera camera() {
        // Reads PhiCamera's private camera field by reflection; it needs launch to have made
        // mCameraPreview.
        return ReflectionHelpers.getField(mActivity.mCameraPreview.mPhiCamera, "camera");
    }

    void click(int id) {
        View view = mActivity.findViewById(id);
        // On failure, the message names the missing view's resource entry.
        assertNotNull("view " + mActivity.getResources().getResourceEntryName(id), view);
        view.performClick();
        Device.settle();
    }

    boolean shown(int id) {
        View view = mActivity.findViewById(id);
        // False for a missing view; isShown is also false when the view or any ancestor is not
        // visible or it is not attached.
        return view != null && view.isShown();
    }

    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The panels in the rotatable container. */
    int panels() {
        // Counts direct children only, so a panel nested inside a child is not counted.
        return ((ViewGroup) mActivity.findViewById(R.id.rotatable_dialog_container)).getChildCount();
    }

    void openSettings() {
        click(R.id.settings_advanced);
        // The multi-object checkbox being shown is taken as proof that the settings opened.
        assertTrue(shown(R.id.checkBox_multi_object));
    }

    Intent nextStarted() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * A viewer app for content Uris, and no other activity: the gallery's review action is not
     * found, so it falls back to ACTION_VIEW. Call after launch (the start asks for permissions).
     */
    void installViewer() {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Makes a startActivity that resolves to no activity throw, so the review action is not
        // found and the ACTION_VIEW fallback runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** A tap at window coordinates. */
    void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, so the pair reads as a tap and not a move.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.settle();
    }

    /** Advances the clock frame by frame, so that animations run as on a device. */
    static void advance(long ms) {
        // Steps of 16 ms, rounding up: advance(100) runs seven frames, 112 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Shutter, then the main looper runs until the save task shows the review (30 s at most). */
    void shootForReview() throws InterruptedException {
        mActivity.findViewById(R.id.shutter).performClick();
        View review = mActivity.findViewById(R.id.exportView);
        // The wait is in wall-clock time: each sleep gives the save task time, and each idle runs
        // whatever it has posted to the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (review.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the review was still not visible when the 30 s ran out.
        assertEquals(View.VISIBLE, review.getVisibility());
    }
}
