/*
 * Stand-in for the phone's video encoder under Robolectric: Robolectric's ShadowMediaRecorder,
 * which also writes the output file when the recording stops, as the device's encoder would.
 */
package com.prilatia.android.device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    /** The file's content: the first box of an MP4 file (ftyp), no frames. */
    private static final byte[] MP4_START = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(MP4_START);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
