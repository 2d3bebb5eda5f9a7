/*
 * ExoPlayer r1 stand-in (not served): the loading events of an HLS source, the same as a chunked source's.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.ChunkSampleSource;

public final class HlsSampleSource {
    private HlsSampleSource() {
    }

    public interface EventListener extends ChunkSampleSource.EventListener {
    }
}
