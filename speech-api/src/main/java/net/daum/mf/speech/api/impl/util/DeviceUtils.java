/*
 * Two static device checks: the screen size class read from the configuration, and whether
 * AudioRecord accepts the engine's recording format.
 */
package net.daum.mf.speech.api.impl.util;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** Whether the screen is large or extra large. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the device records in the engine's format: 16 kHz mono 16-bit PCM. */
    public static boolean isSupportedDevice() {
        // getMinBufferSize returns a negative error code for parameters the device cannot record,
        // so any positive size counts as supported.
        return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }
}
