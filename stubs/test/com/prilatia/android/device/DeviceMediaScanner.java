/*
 * Stand-in for the phone's media scanner under Robolectric: Robolectric's
 * ShadowMediaScannerConnection, whose scanFile also puts each file into MediaStore (Images or
 * Video, by its extension) and calls the listener back on the main thread with the file's content
 * Uri, as the device's scanner would. Robolectric's never calls back.
 */
package com.prilatia.android.device;

import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;

@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            // As the device's scanner does, a file that is not there gives no Uri.
            final Uri uri = new File(path).exists() ? insert(context, new File(path)) : null;
            if (callback != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, uri);
                    }
                });
            }
        }
    }

    private static Uri insert(Context context, File file) {
        boolean video = file.getName().endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        if (!video) {
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, exifDegrees(file));
        }
        return context.getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static int exifDegrees(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
