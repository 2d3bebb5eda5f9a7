/*
 * ExoPlayer r1 stand-in (not served): the choice of decoder, which MediaPlayer makes itself.
 */
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
