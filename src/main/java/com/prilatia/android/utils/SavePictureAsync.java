/*
 * Writes a captured picture to storage off the main thread through Utils.saveImage and reports the
 * outcome on the main thread. The image bytes come as the first execute argument; the callback
 * receives the saved file, or a failure call when saveImage returns null.
 */
package com.prilatia.android.utils;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;

public class SavePictureAsync extends AsyncTask<byte[], Void, File> {

    private final int mPictureOutputOrientation;
    private final OnPictureSaved mCallback;
    private final Activity mActivity;
    private final boolean mFlipped;

    public SavePictureAsync(int pictureOutputOrientation, OnPictureSaved callback, Activity activity, boolean isFlipped) {
        mPictureOutputOrientation = pictureOutputOrientation;
        mCallback = callback;
        mActivity = activity;
        mFlipped = isFlipped;
    }

    @Override
    protected File doInBackground(byte[]... bytes) {
        return Utils.saveImage(bytes[0], mPictureOutputOrientation, mActivity, mFlipped);
    }

    @Override
    protected void onPostExecute(File file) {
        // A null callback means no report at all.
        if ((file != null) && mCallback != null) {
            mCallback.onPictureSaved(file);
        }else if(mCallback != null){
            mCallback.onPictureFailToSave();
        }
    }

    public interface OnPictureSaved {
        public void onPictureSaved(File file);
        public void onPictureFailToSave();
    }
}
