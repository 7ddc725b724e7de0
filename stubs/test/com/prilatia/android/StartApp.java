/*
 * The start command, with the phone's device parts stood in under Robolectric
 * (com.prilatia.android.device): launches MainActivity as its user does, feeds a few preview
 * frames, leaves the camera screen resumed and writes a PNG of it to target/start-screen.png.
 * Not part of the default test run: mvn -q test -Dtest=StartApp
 */
package com.prilatia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prilatia.android.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.showSurface(activity);
        Device.feedFrames(5, 0.3f, 0.6f);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started MainActivity (camera screen, back camera, 5 preview frames) under Robolectric; screen: "
                + png.getAbsolutePath());
    }
}
