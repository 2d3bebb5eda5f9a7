/*
 * ExoPlayer r1 stand-in (not served): a bandwidth meter and its events.
 */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
