/*
 * ExoPlayer r1 stand-in (not served): a renderer with no track.
 */
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
    public DummyTrackRenderer() {
        super(null);
    }
}
