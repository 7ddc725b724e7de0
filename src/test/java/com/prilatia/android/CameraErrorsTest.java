package com.prilatia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;

import com.obmelio.jalbetia.PhiCamera;
import com.prilatia.android.config.SharedPreferencesConfig;
import com.prilatia.android.device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A camera error shows a message, then the app exits. */
@RunWith(RobolectricTestRunner.class)
public class CameraErrorsTest {

    private ActivityController<MainActivity> mController;
    /** The messages of the dialogs answered by startAnsweringLoopDialogs, in order. */
    private final List<String> mAnswered = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SharedPreferencesConfig.class, "sSPInstance", null);
        Device.install();
    }

    @After
    public void tearDown() {
        // after a dialog that loops, the start ends before the camera preview exists
        if (ReflectionHelpers.getStaticField(CameraPreview.class, "instance") != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void noCameraAccessShowsItsMessageAndExits() throws InterruptedException {
        ShadowCamera.clearCameraInfo();
        startAnsweringLoopDialogs();
        assertEquals(mController.get().getString(R.string.cant_access_camera_message), mAnswered.get(0));
        assertTrue(mController.get().isFinishing());
    }

    /** With only a back camera the front probe fails: its message, and no crash on the way out. */
    @Test
    public void noFrontCameraShowsNoCameraAccessWithoutACrash() throws InterruptedException {
        ReflectionHelpers.<Map<Integer, Camera.CameraInfo>>getStaticField(ShadowCamera.class, "cameras").remove(Device.FRONT_CAMERA);
        assertTrue(startAnsweringLoopDialogs());
        assertEquals(mController.get().getString(R.string.cant_access_camera_message), mAnswered.get(0));
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void unsupportedDeviceShowsItsMessageAndExits() throws InterruptedException {
        ReflectionHelpers.setStaticField(PhiCamera.class, "libraryLoaded", false);
        try {
            startAnsweringLoopDialogs();
        } finally {
            ReflectionHelpers.setStaticField(PhiCamera.class, "libraryLoaded", true);
        }
        assertEquals(mController.get().getString(R.string.unsupported_message), mAnswered.get(0));
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void noFourByThreePictureSizeShowsItsMessageAndExits() {
        Camera back = Camera.open(Device.BACK_CAMERA);
        back.getParameters().set("picture-size-values", "4128x2322,3264x1836,1920x1080");
        back.release();
        mController = Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mController.get().getString(R.string.unsupported_aspect_ratio_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mController.get().isFinishing());
    }

    /**
     * Starts MainActivity while another thread answers each dialog that holds the main thread in
     * Looper.loop(): a click on OK, then a Runnable that throws, the code's way out of the loop.
     * Robolectric's main looper takes any throw out of a loop on it for a crash and parks the
     * thread; the answerer then resets the looper's control (which also drops the queued messages,
     * so the main Choreographer is told that no frame is pending) and the code goes on after
     * Looper.loop(). The code then goes on with no camera, which ends the start with an exception.
     * Returns whether the start went through.
     */
    private boolean startAnsweringLoopDialogs() throws InterruptedException {
        mController = Robolectric.buildActivity(MainActivity.class);
        final Handler main = new Handler(Looper.getMainLooper());
        final Object control = ReflectionHelpers.getField(shadowOf(Looper.getMainLooper()), "looperControlService");
        final List<AlertDialog> answered = new CopyOnWriteArrayList<>();
        final Runnable leaveLoop = new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("leaves the dialog's loop");
            }
        };
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing() && !answered.contains(dialog)) {
                    answered.add(dialog);
                    mAnswered.add(shadowOf(dialog).getMessage().toString());
                    // the click's listener runs from a message, so the throw comes after it
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                        // only a dialog that holds the main thread in Looper.loop() is left by a throw
                        if (frame.getClassName().equals(Looper.class.getName()) && frame.getMethodName().equals("loop")) {
                            main.post(leaveLoop);
                            break;
                        }
                    }
                }
            }
        };
        Thread answerer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if ("CRASHED".equals(String.valueOf((Object) ReflectionHelpers.getField(control, "state")))) {
                            ReflectionHelpers.callInstanceMethod(control, "reset");
                            ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(Choreographer.class,
                                    "getMainThreadInstance"), "mFrameScheduled", false);
                        }
                        // asynchronous, so a new window's sync barrier does not hold it back
                        Message message = Message.obtain(main, answer);
                        message.setAsynchronous(true);
                        main.sendMessage(message);
                        Thread.sleep(20);
                    } catch (RuntimeException e) {
                        // e.g. a post while the looper is between the throw and the reset
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        answerer.start();
        try {
            mController.setup();
            return true;
        } catch (NullPointerException e) {
            // the code goes on after the dialogs with no camera
            return false;
        } finally {
            answerer.interrupt();
            answerer.join();
        }
    }
}
