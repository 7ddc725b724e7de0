package com.prilatia.android;

import android.database.Cursor;
import android.graphics.*;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import com.prilatia.android.device.Device;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {com.prilatia.android.device.DeviceCamera.class, com.prilatia.android.device.DeviceMediaScanner.class, com.prilatia.android.device.DeviceMediaRecorder.class})
public class ThrowawayDeviceCheck {
    @Test
    public void check() throws Exception {
        Device.install();
        org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup(); MainActivity a = ctl.get();
        Device.showSurface(a);
        System.out.println("preview " + a.mCameraPreview.getPreviewSize().width + "x" + a.mCameraPreview.getPreviewSize().height
            + " back sizes " + a.mCameraPreview.getBackCameraMPList() + " front " + a.mCameraPreview.getFrontCameraMPList()
            + " profiles " + a.mCameraPreview.getCameraProfiles3OnlyBack().size() + "/" + a.mCameraPreview.getCameraProfiles3OnlyFront().size());
        a.mCameraPreview.mPhiCamera.addSuggestionEventListener((x, y, b) -> System.out.println("engine suggestion " + x + "," + y + " box " + b));
        System.out.println("sugg before " + a.mDynamicOverlayView.getFirstSuggestionX() + "," + a.mDynamicOverlayView.getFirstSuggestionY());
        Device.feedFrames(3, 0.2f, 0.3f);
        System.out.println("sugg A " + a.mDynamicOverlayView.getFirstSuggestionX() + "," + a.mDynamicOverlayView.getFirstSuggestionY());
        Device.feedFrames(3, 0.8f, 0.7f);
        System.out.println("sugg B " + a.mDynamicOverlayView.getFirstSuggestionX() + "," + a.mDynamicOverlayView.getFirstSuggestionY());
        Device.reportFaces(new Rect(-200, -200, 200, 200));
        System.out.println("faces " + a.mDynamicOverlayView.getFaceCount());
        Device.tapShutter(a);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        System.out.println("DCIM/Camera " + Arrays.toString(dir.list()));
        for (File f : dir.listFiles()) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            System.out.println(f.getName() + " " + f.length() + " bytes " + (b == null ? "undecodable" : b.getWidth() + "x" + b.getHeight())
                + " exif orientation " + new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "orientation"}, null, null, null)) {
            while (c.moveToNext()) System.out.println("images row " + c.getLong(0) + " " + c.getString(1) + " or " + c.getInt(2));
        }
        System.out.println("scanCompleted " + a.mCameraPreview.isScanCompleted() + " saved paths " + org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths());
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            System.out.println("all images rows " + c.getCount());
        }
        a.findViewById(R.id.video).performClick();
        Device.settle();
        System.out.println("video mode " + a.mCameraPreview.isInVideoMode() + " preview " + a.mCameraPreview.safeGetParameters().getPreviewSize().width);
        Device.feedFrames(2, 0.5f, 0.5f);
        Device.tapShutter(a);
        System.out.println("recording " + a.mCameraPreview.isTakingVideo());
        Device.tapShutter(a);
        System.out.println("recording " + a.mCameraPreview.isTakingVideo() + " DCIM/Camera " + Arrays.toString(dir.list()));
        try (Cursor c = a.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_size"}, null, null, null)) {
            while (c.moveToNext()) System.out.println("video row " + c.getLong(0) + " " + c.getString(1) + " size " + c.getLong(2));
        }
        System.out.println("scanCompleted " + a.mCameraPreview.isScanCompleted());
        ctl.pause().stop().destroy();
        Device.settle();
    }
}
