/*
 * Saves tiny blank JPEGs with Utils.saveImage and reads back the written file's location, name and
 * EXIF orientation. The camera screen is launched before each test because the save takes the
 * activity. A landscape picture (40x30) saved at 90 or 270 gets the matching rotation tag. A
 * portrait picture (30x40) at 90 is tagged normal and turns the config's use-device-orientation
 * flag off, after which even a landscape picture at 270 is saved as normal.
 */
package com.prilatia.android;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.prilatia.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Utils.saveImage: the picture's file name in DCIM/Camera and its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends CameraScreenCase {

    @Before
    public void setUp() {
        launch();
    }

    /**
     * Only the bitmap's width and height matter here; the pixels stay blank, and 90 is the JPEG
     * quality.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int orientation(File file) throws IOException {
        // A file without an orientation tag reads 0, which matches none of the asserted values.
        return new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    /** A landscape JPEG gets the output orientation; a name already taken gets an index. */
    @Test
    public void savesWithTheDateNameAndTheOrientation() throws IOException {
        File first = Utils.saveImage(jpeg(40, 30), 90, mActivity, false);
        assertEquals(cameraDir(), first.getParentFile());
        // The name is IMG_, then an eight-digit date, an underscore, six time digits and .jpg.
        assertTrue(first.getName(), first.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(first));
        assertTrue(mActivity.mSharedPreferencesConfig.getUseDeviceOrientation());
        // the names of this second and the next few are taken
        long now = Calendar.getInstance().getTimeInMillis();
        // Files are made for this second and the next four, so the save still finds its date name
        // taken even if the clock passes a second boundary before it runs.
        for (int second = 0; second < 5; second++) {
            new File(cameraDir(), "IMG_" + CameraPreview.sFileNamesDateFormat.format(new Date(now + second * 1000)) + ".jpg").createNewFile();
        }
        File second = Utils.saveImage(jpeg(40, 30), 270, mActivity, false);
        // The taken name gets an extra 0 just before .jpg.
        assertTrue(second.getName(), second.getName().matches("IMG_\\d{8}_\\d{6}0\\.jpg"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(second));
    }

    /** A portrait JPEG at a quarter turn is already upright: normal, and kept for later saves. */
    @Test
    public void portraitPictureKeepsTheNormalOrientation() throws IOException {
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(Utils.saveImage(jpeg(30, 40), 90, mActivity, false)));
        assertFalse(mActivity.mSharedPreferencesConfig.getUseDeviceOrientation());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(Utils.saveImage(jpeg(40, 30), 270, mActivity, false)));
    }
}
