/*
 * ExoPlayer r1 stand-in (not served): the device's audio capabilities, which MediaPlayer reads itself.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {
    private AudioCapabilities() {
    }

    /**
     * Reads nothing from the device, unlike ExoPlayer, which checks HDMI audio support.
     */
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
