/*
 * ExoPlayer r1 stand-in (not served): the source of a media file's samples.
 */
package com.google.android.exoplayer.extractor;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

public final class ExtractorSampleSource {
    private final Uri uri;
    private final DefaultUriDataSource dataSource;

    /**
     * The allocator and buffer size are ignored, unlike in ExoPlayer, which buffers samples with
     * them.
     */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    /** Gives this source's media to the player. */
    public void open(MediaPlayer player) throws IOException {
        dataSource.open(player, uri);
    }
}
