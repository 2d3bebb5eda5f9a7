/*
 * ExoPlayer r1 stand-in (not served): the bandwidth meter; MediaPlayer measures its own loading.
 */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    /**
     * No bandwidth samples are ever reported, unlike ExoPlayer's meter.
     */
    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
