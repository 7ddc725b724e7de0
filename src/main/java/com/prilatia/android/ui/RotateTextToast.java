package com.prilatia.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilatia.android.R;

/**
 * A toast-like text shown in the activity's notifications container and turned to the device
 * orientation. Used on the UI thread.
 */
public class RotateTextToast implements Rotatable {

    public interface OnToastDismissed {
        void onToastDismissed(RotateTextToast toast);
    }

    private final ViewGroup mContainer;
    private final TextView mTextView;
    private final int mDuration;
    private final OnToastDismissed mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            cancelToast();
        }
    };

    private RotateTextToast(ViewGroup container, TextView textView, int durationMs, OnToastDismissed listener) {
        mContainer = container;
        mTextView = textView;
        mDuration = durationMs;
        mListener = listener;
    }

    /**
     * Makes the toast for the text textId, turned to orientation degrees. Returns null when the
     * activity has no notifications container.
     */
    public static RotateTextToast createToast(Activity activity, int textId, int orientation, int durationMs, OnToastDismissed listener) {
        ViewGroup container = activity.findViewById(R.id.notifications_container);
        if (container == null) {
            return null;
        }
        TextView textView = new TextView(activity);
        textView.setText(textId);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xB0000000);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        RotateTextToast toast = new RotateTextToast(container, textView, durationMs, listener);
        toast.setOrientation(orientation, false);
        return toast;
    }

    /**
     * Shows the text in the middle of the container, and dismisses it after the duration.
     */
    public void show() {
        mContainer.addView(mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mHandler.postDelayed(mHideRunnable, mDuration);
    }

    /**
     * Removes the text at once and tells the listener.
     */
    public void cancelToast() {
        mHandler.removeCallbacks(mHideRunnable);
        mContainer.removeView(mTextView);
        mListener.onToastDismissed(this);
    }

    /**
     * Turns at once; the callers pass animate false.
     */
    @Override
    public void setOrientation(int degrees, boolean animate) {
        mTextView.setRotation(degrees);
    }
}
