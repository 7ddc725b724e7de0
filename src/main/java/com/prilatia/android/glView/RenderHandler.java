/*
 * Turns calls from any thread into messages for the RenderThread that builds this handler in its
 * run(), after Looper.prepare, so handleMessage runs on that thread's Looper. Each send method
 * packs its arguments into the Message's what, arg1, arg2 and obj slots. handleMessage reads them
 * back from the same slots and calls the matching RenderThread method.
 */
package com.prilatia.android.glView;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/**
 * Sends messages to the RenderThread; each one runs on that thread.
 */
public class RenderHandler extends Handler {

    private static final int MSG_SURFACE_AVAILABLE = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_SURFACE_DESTROYED = 2;
    private static final int MSG_SET_CIRCLE_VIEW = 3;
    private static final int MSG_UPDATE_ZOOM = 4;
    private static final int MSG_SHUTDOWN = 5;

    /**
     * The weak reference does not keep the RenderThread reachable; once it has been collected,
     * handleMessage drops every message.
     */
    private final WeakReference<RenderThread> mWeakRenderThread;

    RenderHandler(RenderThread renderThread) {
        mWeakRenderThread = new WeakReference<RenderThread>(renderThread);
    }

    public void sendSurfaceAvailable(SurfaceHolder holder, boolean newSurface) {
        // The boolean travels in arg1 as 1 or 0 and is read back by arg1 != 0.
        sendMessage(obtainMessage(MSG_SURFACE_AVAILABLE, newSurface ? 1 : 0, 0, holder));
    }

    public void sendSurfaceChanged(int format, int width, int height) {
        // Width and height fill arg1 and arg2, so the format goes into obj as a boxed Integer and
        // is unboxed there.
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height, format));
    }

    public void sendSetCircleView(int width, int height, int x, int y) {
        // Four ints do not fit the two int slots, so the centre x and y go in obj as a two-element
        // array.
        sendMessage(obtainMessage(MSG_SET_CIRCLE_VIEW, width, height, new int[]{x, y}));
    }

    public void sendSurfaceDestroyed() {
        sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
    }

    public void sendUpdateZoom(float zoom) {
        // The float has no primitive slot, so it is boxed into obj and cast back to Float on the
        // render thread.
        sendMessage(obtainMessage(MSG_UPDATE_ZOOM, zoom));
    }

    public void sendShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(Message msg) {
        RenderThread renderThread = mWeakRenderThread.get();
        if (renderThread == null) {
            return;
        }
        switch (msg.what) {
            case MSG_SURFACE_AVAILABLE:
                renderThread.surfaceAvailable((SurfaceHolder) msg.obj, msg.arg1 != 0);
                break;
            case MSG_SURFACE_CHANGED:
                renderThread.surfaceChanged((Integer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_SET_CIRCLE_VIEW:
                int[] centre = (int[]) msg.obj;
                renderThread.setCircleView(msg.arg1, msg.arg2, centre[0], centre[1]);
                break;
            case MSG_SURFACE_DESTROYED:
                renderThread.surfaceDestroyed();
                break;
            case MSG_UPDATE_ZOOM:
                renderThread.updateZoom((Float) msg.obj);
                break;
            case MSG_SHUTDOWN:
                renderThread.shutdown();
                break;
            default:
                // An unknown what code throws at once instead of being skipped.
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
