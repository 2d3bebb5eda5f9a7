/*
 * ExoPlayer r1 stand-in (not served): a renderer of one kind of track. It keeps what is sent to it and applies that to the MediaPlayer that plays its source.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class TrackRenderer {
    /** The media of this renderer's track; null when it has no track. */
    final ExtractorSampleSource source;

    TrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }

    void handleMessage(int messageType, Object message) {
    }

    /** Applies this renderer's output to the player, or turns it off when its track is disabled. */
    void applyTo(MediaPlayer player, boolean enabled) {
    }
}
