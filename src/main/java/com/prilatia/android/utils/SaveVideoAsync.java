/*
 * Registers a finished video file with the media store in the background, asks the media scanner
 * to index it, and then passes the new content URI to the listener on the main thread.
 */
package com.prilatia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.prilatia.android.CameraPreview;

import java.io.File;

public class SaveVideoAsync extends AsyncTask<Void, Void, String> {

    public final static String TAG = SaveVideoAsync.class.getSimpleName();
    private final Context mContext;
    private final File mVideoOutputFile;
    private CameraPreview.OnNewMediaData mOnNewMediaDataListener;

    public SaveVideoAsync(Context context, File videoOutputPath, CameraPreview.OnNewMediaData listener) {
        super();
        CADMLog.i(TAG, "Create: " + videoOutputPath.toString());
        mContext = context;
        // Keeps its own File object built from the path string.
        mVideoOutputFile = new File(videoOutputPath.getPath());
        mOnNewMediaDataListener = listener;
    }

    @Override
    protected final String doInBackground(Void... voids) {
        String result = null;
        // With no context nothing is inserted and null is returned, so onPostExecute notifies
        // nobody.
        if (mContext != null) {
            result = Utils.insertVideoToMediaStorage(mContext.getContentResolver(), mVideoOutputFile, null);
            CADMLog.i(TAG, "inserted video to MediaStore: " + result);

            /* Ask the media scanner to index the new file. */
            Uri scannerUri = Uri.fromFile(mVideoOutputFile);
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scannerUri));
        }
        return result;
    }

    @Override
    protected void onPostExecute(String insertedUri) {
        // The listener hears only of inserts that returned a URI string, which is parsed back into
        // a Uri.
        if ((mOnNewMediaDataListener != null) && (insertedUri != null)) {
            CADMLog.i(TAG, "Notify new media available");
            mOnNewMediaDataListener.newMediaAvailable(Uri.parse(insertedUri), true);
        }
    }
}
