/*
 * ExoPlayer r1 stand-in (not served): the data source for a URI: it opens the URI in a MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public final class DefaultUriDataSource {
    private final Context context;

    /**
     * The meter and user agent are ignored, unlike ExoPlayer's source.
     */
    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
        this.context = context;
    }

    public void open(MediaPlayer player, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }
}
