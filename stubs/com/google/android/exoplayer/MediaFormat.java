/*
 * ExoPlayer r1 stand-in (not served): the format of a track.
 */
package com.google.android.exoplayer;

public final class MediaFormat {
    MediaFormat() {
    }
}
