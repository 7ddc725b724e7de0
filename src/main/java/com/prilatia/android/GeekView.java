/*
 * Shows the camera's mask bitmaps in this image view. PhiCamera calls onMaskChanged, which posts
 * the work to the UI thread through the activity given to setMainActivity. That activity must be
 * set before the first mask event, because the callback dereferences it. On the UI thread the view
 * may resize its layout params to the bitmap, shifts itself vertically, and then displays the
 * bitmap.
 */
package com.prilatia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmelio.jalbetia.PhiCamera;

public class GeekView extends ImageView implements PhiCamera.MaskEventListener {

    private MainActivity mainActivity;

    public GeekView(Context context) {
        super(context);
    }

    public GeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMaskChanged(final Bitmap bitmap) {
        // The callback can arrive off the UI thread, so every view change is posted through the
        // activity.
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int viewWidth = getWidth();
                int viewHeight = getHeight();

                if ((bitmap.getWidth() != viewHeight) || (bitmap.getHeight() != viewWidth)) {
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = bitmap.getHeight();
                    params.width = bitmap.getWidth();
                    setLayoutParams(params);
                }

                // Integer division truncates the offset. For example, a view 1080 wide and 1920
                // tall gives (1080 - 1920) / 2 = -420, so the view moves up 420 px. The setter
                // runs only when the current translation differs.
                if (getTranslationY() != (viewWidth - viewHeight) / 2) {
                    setTranslationY((viewWidth - viewHeight) / 2);
                }

                setImageBitmap(bitmap);
            }
        });
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
