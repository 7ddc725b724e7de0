/*
 * The render thread of the camera preview. The thread, its Looper, its messages and its drawing
 * state are real; the GL renderer that would draw the camera frame onto the surface is a plain
 * stand-in: no frame is drawn.
 */
package com.prilatia.android.glView;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.prilatia.android.utils.CADMLog;

/**
 * Owns the SurfaceTexture the camera previews into. All state below is read and written on this
 * thread, through the RenderHandler's messages, except the setters the UI thread calls.
 */
public class RenderThread extends Thread {

    private static final String TAG = "RenderThread";

    private final Object mStartLock = new Object();
    private boolean mReady = false;

    private final Point mDisplaySize;
    private RenderHandler mHandler;
    private SurfaceTexture mCameraTexture;

    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private volatile int mPreviewWidth;
    private volatile int mPreviewHeight;
    private volatile boolean mFlip;
    private float mZoom = 1.0f;
    private final Rect mCircleView = new Rect();
    /** When the black shade's fade-out started; -1 while the shade covers the frame. */
    private volatile long mBlackShadeFadeStart = -1;

    public RenderThread(Point displaySize) {
        mDisplaySize = displaySize;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new RenderHandler(this);
        mCameraTexture = new SurfaceTexture(0);

        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notifyAll();
        }

        Looper.loop();

        mCameraTexture.release();
        mCameraTexture = null;
        synchronized (mStartLock) {
            mReady = false;
        }
        CADMLog.d(TAG, "looper quit");
    }

    /** Blocks until run() has made the handler and the camera texture. */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ie) {
                    // keep waiting
                }
            }
        }
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    public SurfaceTexture getCameraTexture() {
        return mCameraTexture;
    }

    public void setCameraPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void setFlip(boolean flip) {
        mFlip = flip;
    }

    public void startBlackShadeFadeOut() {
        mBlackShadeFadeStart = System.currentTimeMillis();
    }

    public void resetBlackShade() {
        mBlackShadeFadeStart = -1;
    }

    void surfaceAvailable(SurfaceHolder holder, boolean newSurface) {
        mSurfaceHolder = holder;
        CADMLog.d(TAG, "surfaceAvailable newSurface=" + newSurface + " display=" + mDisplaySize);
    }

    void surfaceChanged(int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        CADMLog.d(TAG, "surfaceChanged " + width + "x" + height + " preview " + mPreviewWidth + "x"
                + mPreviewHeight + " flip=" + mFlip);
    }

    void setCircleView(int width, int height, int x, int y) {
        mCircleView.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
    }

    void surfaceDestroyed() {
        mSurfaceHolder = null;
        mSurfaceWidth = 0;
        mSurfaceHeight = 0;
    }

    void updateZoom(float zoom) {
        mZoom = zoom;
    }

    void shutdown() {
        Looper.myLooper().quit();
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public float getZoom() {
        return mZoom;
    }
}
